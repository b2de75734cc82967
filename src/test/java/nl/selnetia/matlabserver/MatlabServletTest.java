/*
 * Integration tests that put a real MatlabServer backend on a free local port and an embedded
 * Jetty in front of it running MatlabServlet, then drive the servlet over HTTP. The servlet's init
 * parameter "port" takes the backend address as "host:port", a bare port or a comma-separated port
 * list, and "queue" optionally limits jobs per backend. Each test checks the forwarded status,
 * content type, headers and body, or the 503 XML error text. freePort and startBackend are
 * package-visible statics that MatlabServerTest also uses. tearDown stops Jetty and interrupts
 * pool threads left by the concurrent tests.
 */
package nl.selnetia.matlabserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

public class MatlabServletTest {

	private Server jetty;
	private String url;
	/**
	 * Runs requests that must stay in flight while the test thread keeps going.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();

	@After
	public void tearDown() throws Exception{
		if( jetty != null ) jetty.stop();
		pool.shutdownNow();
	}

	static int freePort() throws IOException{
		// Binding port 0 lets the OS choose a port; the socket is closed before returning, so only
		// the number is kept.
		try( ServerSocket s = new ServerSocket( 0 ) ){
			return s.getLocalPort();
		}
	}

	/** Starts a MatlabServer with the listener and waits until it accepts connections. */
	static MatlabServer startBackend( int port,ServerListener listener ) throws Exception{
		MatlabServer server = new MatlabServer( port );
		server.addServerListener( listener );
		server.startServer();
		// The server starts asynchronously, so this probes with plain connects: up to 101 tries 50
		// ms apart (about 5 seconds), after which the last IOException is rethrown.
		for( int i=0;;++i ){
			try{
				new Socket( "localhost",port ).close();
				return server;
			}
			catch( IOException e ){
				if( i == 100 ) throw e;
				Thread.sleep( 50 );
			}
		}
	}

	private void startServlet( String port,String queue ) throws Exception{
		// Port 0 makes Jetty pick its own port; the real port is read from the connector after
		// start.
		jetty = new Server( 0 );
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder( new MatlabServlet() );
		holder.setInitParameter( "port",port );
		if( queue != null ) holder.setInitParameter( "queue",queue );
		// A positive init order makes Jetty initialise the servlet inside jetty.start(), so the
		// backend list is read while the backends named in the test are up or, for
		// noBackendAtInit, absent.
		holder.setInitOrder( 1 );
		context.addServlet( holder,"/*" );
		jetty.setHandler( context );
		jetty.start();
		url = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
	}

	/** Sends the request and returns the connection once its response status has arrived. */
	private static HttpURLConnection send( String url,String method,String body ) throws IOException{
		HttpURLConnection c = (HttpURLConnection) new URL( url ).openConnection();
		c.setRequestMethod( method );
		if( body != null ){
			c.setDoOutput( true );
			c.setRequestProperty( "Content-Type","text/plain" );
			try( OutputStream os = c.getOutputStream() ){
				os.write( body.getBytes( "UTF-8" ) );
			}
		}
		// Reading the status forces the request out and blocks until the response head arrives, so
		// a caller's future completes only after the servlet has answered.
		c.getResponseCode();
		return c;
	}

	private static String body( HttpURLConnection c ) throws IOException{
		// For a status of 400 or more, HttpURLConnection.getInputStream throws, and the body has
		// to be read from the error stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for( int n;( n = in.read( buffer ) ) != -1; ) out.write( buffer,0,n );
		return out.toString( "UTF-8" );
	}

	private void assert503( String text ) throws IOException{
		HttpURLConnection c = send( url,"GET",null );
		assertEquals( 503,c.getResponseCode() );
		assertTrue( c.getContentType().startsWith( "text/xml" ) );
		String body = body( c );
		// The servlet reports failures as XML, and the message is checked inside its text element.
		assertTrue( body,body.contains( "<text>" + text + "</text>" ) );
	}

	/** A listener that answers with its port and the request's argument. */
	private static ServerListener echo( final int port ){
		return new ServerListener(){
			public void serverInvoked( ServerEvent event ){
				// Status 202 and text/csv are chosen so the test can tell them from defaults and
				// see that they were copied through.
				event.setResponseStatus( 202 );
				event.setResponseContentType( "text/csv" );
				// X-Backend names the backend that answered, which lets
				// requestsInFlightGoToDifferentBackends tell the two apart.
				event.getData().setResponseHeader( "X-Backend",String.valueOf( port ) );
				event.setResponseData( event.getRequestMethod() + " " + event.getArg() );
				event.returnData();
			}
		};
	}

	@Test
	public void getForwardsQueryStringAndCopiesAnswerBack() throws Exception{
		int port = freePort();
		MatlabServer server = startBackend( port,echo( port ) );
		startServlet( "localhost:" + port,null );

		HttpURLConnection c = send( url + "?alpha=1&beta=22","GET",null );
		assertEquals( 202,c.getResponseCode() );
		assertTrue( c.getContentType().startsWith( "text/csv" ) );
		assertEquals( String.valueOf( port ),c.getHeaderField( "X-Backend" ) );
		assertEquals( "GET alpha=1&beta=22",body( c ) );
		server.stopServer();
	}

	@Test
	public void postForwardsBody() throws Exception{
		int port = freePort();
		MatlabServer server = startBackend( port,echo( port ) );
		startServlet( String.valueOf( port ),null );

		assertEquals( "POST x=3 y=4",body( send( url,"POST","x=3 y=4" ) ) );
		server.stopServer();
	}

	@Test
	public void noBackendAtInit() throws Exception{
		startServlet( "localhost:" + freePort(),null );
		assert503( "No ports available" );
	}

	@Test
	public void allBackendsAtQueueLimit() throws Exception{
		// arrived shows the first request is inside the listener; release keeps it there so that
		// the one allowed job stays taken.
		final CountDownLatch arrived = new CountDownLatch( 1 );
		final CountDownLatch release = new CountDownLatch( 1 );
		int port = freePort();
		MatlabServer server = startBackend( port,new ServerListener(){
			public void serverInvoked( ServerEvent event ){
				arrived.countDown();
				try{ release.await( 20,TimeUnit.SECONDS ); } catch( InterruptedException e ){ }
				event.setResponseData( "done" );
				event.returnData();
			}
		});
		startServlet( String.valueOf( port ),"1" );

		Future<String> first = pool.submit( () -> body( send( url,"GET",null ) ) );
		// Without this wait, the second request could reach the servlet first and take the only
		// slot.
		assertTrue( arrived.await( 10,TimeUnit.SECONDS ) );
		assert503( "Maximum load for all ports exceeded" );
		release.countDown();
		assertEquals( "done",first.get( 10,TimeUnit.SECONDS ) );
		server.stopServer();
	}

	@Test
	public void backendGoneAfterInitReleasesItsJob() throws Exception{
		int port = freePort();
		MatlabServer server = startBackend( port,echo( port ) );
		startServlet( String.valueOf( port ),"1" );
		// The backend was reachable when the servlet initialised, so it is on the servlet's list,
		// but requests to it now fail.
		server.stopServer();
		// queue=1: the second request would be refused for load if the first kept its job.
		assert503( "Request failed." );
		assert503( "Request failed." );
	}

	@Test
	public void listenerNeverAnswering() throws Exception{
		final ServerEvent[] held = new ServerEvent[1];
		int port = freePort();
		MatlabServer server = startBackend( port,new ServerListener(){
			public void serverInvoked( ServerEvent event ){
				// returnData is never called here, so the servlet gets no reply and answers with a
				// timeout.
				held[0] = event;
			}
		});
		startServlet( String.valueOf( port ),null );

		assert503( "Connection timed out." );
		// The held event is answered only after the servlet has given up on it.
		held[0].returnData();
		server.stopServer();
	}

	@Test
	public void requestsInFlightGoToDifferentBackends() throws Exception{
		final CountDownLatch both = new CountDownLatch( 2 );
		int[] ports = { freePort(),freePort() };
		MatlabServer[] servers = new MatlabServer[2];
		for( int i=0;i<2;++i ){
			final ServerListener echo = echo( ports[i] );
			servers[i] = startBackend( ports[i],new ServerListener(){
				public void serverInvoked( ServerEvent event ){
					// Each listener counts down and then waits for the other request, so neither
					// replies until both are in flight at once.
					both.countDown();
					try{ both.await( 10,TimeUnit.SECONDS ); } catch( InterruptedException e ){ }
					echo.serverInvoked( event );
				}
			});
		}
		startServlet( ports[0] + "," + ports[1],null );

		Future<HttpURLConnection> a = pool.submit( () -> send( url,"GET",null ) );
		Future<HttpURLConnection> b = pool.submit( () -> send( url,"GET",null ) );
		assertNotEquals( a.get( 20,TimeUnit.SECONDS ).getHeaderField( "X-Backend" ),
				b.get( 20,TimeUnit.SECONDS ).getHeaderField( "X-Backend" ) );
		servers[0].stopServer();
		servers[1].stopServer();
	}
}
