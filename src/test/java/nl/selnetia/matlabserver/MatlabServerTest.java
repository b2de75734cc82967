package nl.selnetia.matlabserver;

import static nl.selnetia.matlabserver.MatlabServletTest.freePort;
import static nl.selnetia.matlabserver.MatlabServletTest.startBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MatlabServerTest {

	private final AtomicInteger calls = new AtomicInteger();

	private final ServerListener answer = new ServerListener(){
		public void serverInvoked( ServerEvent event ){
			calls.incrementAndGet();
			event.setResponseData( "answer " + event.getArg() );
			event.returnData();
		}
	};

	private static RequestAndResponse get( String queryString ){
		RequestAndResponse request = new RequestAndResponse();
		request.setRequestMethod( "GET" );
		request.setRequestQueryString( queryString );
		return request;
	}

	@Test
	public void startsAgainOnTheSamePortAfterStop() throws Exception{
		int port = freePort();
		MatlabServer first = startBackend( port,answer );
		Thread.sleep( 300 ); // lets its thread finish the probe and wait in accept again
		first.stopServer();
		// the port is free at once: binding it here, before any connection, fails while it is held
		new ServerSocket( port ).close();
		MatlabServer server = startBackend( port,answer );

		// The server writes back a RequestAndResponse holding the listener's data. createJob gives
		// null only on timeout, so a null here means no reply within 30 s.
		RequestAndResponse reply = (RequestAndResponse) new MatlabClient( "localhost",port ).createJob( get( "q=1" ) );
		assertEquals( "answer q=1",new String( reply.getResponseData(),"UTF-8" ) );
		server.stopServer();
	}

	@Test
	public void classOutsideTheFilterGetsNoReply() throws Exception{
		int port = freePort();
		MatlabServer server = startBackend( port,answer );
		RequestAndResponse request = get( "q=1" );
		// A TreeMap as header puts a class into the stream that the server's filter refuses. The
		// server then closes without replying, which reaches the client as an IOException rather
		// than null.
		request.setRequestHeader( new TreeMap<String,String>() );
		try{
			new MatlabClient( "localhost",port ).createJob( request );
			fail( "a reply came" );
		}
		catch( IOException e ){
			// the server closed the connection without writing an object
		}
		// the server is still serving, and only this request reached the listener
		new MatlabClient( "localhost",port ).createJob( get( "q=2" ) );
		assertEquals( 1,calls.get() );
		server.stopServer();
	}
}
