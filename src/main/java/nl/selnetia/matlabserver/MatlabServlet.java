/*
 * Spreads HTTP requests of any method over a fixed set of MatlabServer endpoints and relays their
 * answers. init reads the log, mode, queue and port parameters and keeps only endpoints that
 * accept a test connection. processRequest picks the least-loaded endpoint under the mutex lock,
 * raises its job count and forwards a RequestAndResponse built from the request through
 * MatlabClient. It lowers the count again on every outcome and copies the returned status, headers
 * and body into the HTTP response. No endpoint, overload, failure and timeout each answer 503 with
 * a small XML body.
 */
package nl.selnetia.matlabserver;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MatlabServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	/**
	 * Maximum number of jobs one endpoint may hold at once; getAvailableClient refuses new work
	 * once the least-loaded endpoint has reached it.
	 */
	private Integer QUEUE = 2;
	private String MODE;
	/**
	 * Maximum length of the query part of a logged request line; Integer.MAX_VALUE leaves it
	 * uncut.
	 */
	private Integer LOG = Integer.MAX_VALUE;

	/**
	 * Job counts per endpoint, filled only in init. Client keeps Object's equals and hashCode, so
	 * each key is the instance created there.
	 */
	private Map<Client,Integer> clients = Collections.synchronizedMap(new HashMap<Client,Integer>());

	/**
	 * Held for each choice of endpoint and each change to the counts in clients.
	 */
	private String mutex = "";

	public void init( ServletConfig config ) throws ServletException {
		super.init(config);

		String LOGString = config.getInitParameter("log");
		try{
			// A missing parameter also lands in the catch, since Integer.valueOf(null) throws
			// NumberFormatException, so an absent log setting prints the invalid-value message and
			// falls back to Integer.MAX_VALUE; queue below behaves the same way with 2.
			LOG = Integer.valueOf( LOGString );
		}
		catch( NumberFormatException e1 ){
			LOG = Integer.MAX_VALUE;
			System.out.println( "Invalid value for log, value must be an integer >= 0" );
		}
		if( LOG < 0 ){
			LOG = Integer.MAX_VALUE;
			System.out.println( "Invalid value for log, value must be an integer >= 0" );
			System.out.println( "log set to " + LOG );
		}
		else{
			System.out.println( "log set to " + LOG );
		}

		MODE = config.getInitParameter("mode");
		if( MODE== null ) MODE = "normal";

		String QUEUEString = config.getInitParameter("queue");
		try{
			QUEUE = Integer.valueOf( QUEUEString );
		}
		catch( NumberFormatException e1 ){
			QUEUE = 2;
			System.out.println( "Invalid value for queue, value must be an integer > 0" );
		}
		if( QUEUE < 1 ){
			QUEUE = 2;
			System.out.println( "Invalid value for queue, value must be an integer > 0" );
			System.out.println( "queue set to " + QUEUE );
		}
		else{
			System.out.println( "queue set to " + QUEUE );
		}
		String portString = config.getInitParameter("port");
		if( portString == null ) portString = "4444";
		// Entries are comma-separated host:port pairs or bare ports, so "srv:4444,4445" yields
		// srv:4444 and localhost:4445. For a bare port index is -1, so substring(index+1) takes
		// the whole entry.
		String[] portStrings = portString.split(",");
		for( int i=0;i<portStrings.length;++i ){
			int index = portStrings[i].lastIndexOf(":");
			String host = null;
			if( index >=0 ){
				host = portStrings[i].substring( 0,index );
			}
			else{
				host = "localhost";
			}
			Integer port = null;
			try{
				// A non-numeric port leaves port null; the Socket constructor call then fails on
				// unboxing it, so that entry is logged as not in use and dropped.
				port = Integer.parseInt( portStrings[i].substring( index+1,portStrings[i].length()) );
			}
			catch( Exception e ){	}
			Client client = new Client( host,port );
			try{
				// An endpoint is kept only if it accepts a connection during init; endpoints
				// started later are never added.
				Socket testSocket = new Socket ( host,port );
				testSocket.close();
				clients.put( client, 0 );
				debug( MODE, "Client: " + host + ": " + port + " is in use" );
			}
			catch( Exception e ){
				debug( MODE, "Client: " + host + ": " + port + " is NOT in use" );
				continue;
			}
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException{
		processRequest(request,response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request,response);
	}
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request,response);
	}
	protected void doOptions(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		processRequest(request,response);
	}
	protected void doPut(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		processRequest(request,response);
	}
	private void processRequest( HttpServletRequest request, HttpServletResponse response )throws IOException, ServletException {

		Client client;
		Object output = null;
		MatlabClient mc;
		ServletOutputStream sos;

		//******* start sync section ********
		synchronized( mutex ){
			// Empty only when no endpoint answered during init, since entries are never removed.
			if( clients.size() == 0 ){
				String message = "No clients available.";
				response.setContentType("text/xml");
				response.setStatus(503);
				response.getWriter().write( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
						+ "<root>"
						+ "<result>"
						+ "<code>503</code>"
						+ "<text>No ports available</text>"
						+ "</result>"
						+ "</root>" );
				debug( MODE,message );
				return;
			}
			client = getAvailableClient();
			if( client == null ){
				debug( MODE,"Maximum load for all clients exceeded." );
				// The half-second pause happens while holding the mutex, so other requests wait
				// for it too.
				try { Thread.sleep( 500 ); } catch (InterruptedException e) {	}
				response.setContentType("text/xml");
				response.setStatus(503);
				response.getWriter().write( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
						+ "<root>"
						+ "<result>"
						+ "<code>503</code>"
						+ "<text>Maximum load for all ports exceeded</text>"
						+ "</result>"
						+ "</root>" );
				return;
			}
			// Reserved before the mutex is released so that concurrent requests see this job when
			// choosing; each of the three outcomes below gives it back.
			clients.put( client, clients.get(client) + 1);
			logRequest( client,request );

			mc = null;
		}
		//******* end sync section ********
		try{
			mc = new MatlabClient( client.getHostname(),client.getPort() );
		}
		catch( Exception e ){
			System.out.println(e);
			debug( MODE,"Failed to create MatlabClient. " + e );
		}
		// If the MatlabClient constructor failed, mc is still null and this call throws
		// NullPointerException, which the catch turns into the job release and a 503 reply.
		try{
			output = mc.createJob( makeRequestAndResponse( request,response ) );	
		}
		catch( Exception e ){
			debug( MODE,"Failed to create job on MatlabClient. " + e );
			synchronized( mutex ){
				int jobs = clients.get(client) - 1; 
				clients.put( client, jobs);
				debug( MODE,"Job on client " + client + " failed " + jobs + " remaining" );
				response.setContentType("text/xml");
				response.setStatus(503);
				response.getWriter().write( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
						+ "<root>"
						+ "<result>"
						+ "<code>503</code>"
						+ "<text>Request failed.</text>"
						+ "</result>"
						+ "</root>" );
			}
			return;
		}
		if( output == null  ){
			synchronized( mutex ){
				int jobs = clients.get(client) - 1; 
				clients.put( client, jobs);
				debug( MODE,"Job on client " + client + " timed out, " + jobs + " remaining" );
				response.setContentType("text/xml");
				response.setStatus(503);
				response.getWriter().write( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
						+ "<root>"
						+ "<result>"
						+ "<code>503</code>"
						+ "<text>Connection timed out.</text>"
						+ "</result>"
						+ "</root>" );
			}
			return;
		}

		synchronized( mutex ){
			int jobs = clients.get(client) - 1; 
			clients.put( client, jobs);
			debug( MODE,"Job on client " + client + " completed " + jobs + " remaining" );
		}

		sos = response.getOutputStream();
		byte content[] = null;
		try{
			// Any failure here, such as output not being a RequestAndResponse, switches to sending
			// output.toString() as text/xml with status 200. A null responseData gets past this
			// block and makes the write below fail, which is only logged.
			content = ((RequestAndResponse) output).getResponseData();
			response.setContentType( ((RequestAndResponse) output).getResponseContentType() );
			response.setStatus( ((RequestAndResponse) output).getResponseStatus() );
			String[] responseHeaderNames = ((RequestAndResponse) output).getResponseHeaderNames();
			for( int i=0;i<responseHeaderNames.length;++i ){
				response.addHeader( responseHeaderNames[i],((RequestAndResponse) output).getResponseHeader( responseHeaderNames[i] ) );
			}
		}
		catch( Exception e ){
			content = output.toString().getBytes();
			response.setContentType( "text/xml" );
			response.setStatus( 200 );
		}
		try{
			sos.write(content);
			sos.flush();
			sos.close();
		}
		catch( Exception e ){
			debug( MODE,"Failed to send output to Caller " + e );
		}
	}
	/**
	 * Returns the first endpoint in map order at once if it is idle. Otherwise it scans for the
	 * lowest count, keeping the earlier endpoint on ties. With QUEUE 2, counts 1 and 2 give the
	 * endpoint with 1, while counts 2 and 3 give null. Callers hold the mutex, so the counts stay
	 * steady during the scan.
	 */
	private Client getAvailableClient(){
		if( clients.isEmpty() ) return null;
		Iterator<Client> it = clients.keySet().iterator();

		Client client = it.next();
		Integer jobs = clients.get( client );
		if( jobs == 0 ){
			debug( MODE,"Client: " + client + " " + jobs + " jobs" );
			return client;
		}

		while( it.hasNext() ){
			Client iClient = it.next();
			Integer iJobs = clients.get( iClient );
			if( iJobs < jobs ){
				client = iClient;
				jobs = iJobs;
			}
		}
		debug( MODE,"Client: " + client + " " + jobs + " jobs" );
		if( jobs >= QUEUE ){
			return null;
		}
		else{
			return( client );
		}
	}
	public String getServletInfo() {
		return "Servlet for calling a Matlab program, specify ports with variable 'port' e.g. 4444,4445"; 
	}
	private void logRequest( Client client,HttpServletRequest request ){
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date now = new Date();
		String part = "[" + request.getRemoteAddr() + "] ";
		part += dateformat.format(now);
		part += " Client: " + client;
		String requestString = request.getQueryString();
		if( requestString != null){
			String logrequest;
			if( requestString.startsWith("?") ){
				logrequest = requestString.substring( 1 );
			}
			else{
				logrequest = requestString;
			}
			String part2 = " Request?:" + logrequest;
			// LOG also counts the " Request?:" prefix, so log set to 5 prints only " Requ", and 0
			// drops the query entirely.
			if( part2.length() > LOG ) part2 = part2.substring(0,LOG);
			part += part2;
		}
		System.out.println(part);
	}
	private void debug( String mode,String text ){
		// Prints only when mode equals "debug", ignoring case; MODE defaults to "normal".
		if( mode.equalsIgnoreCase("debug") ) System.out.println(text);
	}
	private class Client{
		private String hostname = "localhost";
		private Integer port;
		public Client( String hostname,Integer port ){
			if( hostname == null ){
				this.hostname = "localhost";
			}
			else{
				this.hostname =hostname;
			}
			this.port = port;
		}
		public String toString(){
			return( hostname + ":" + port );
		}
		public String getHostname() {
			return hostname;
		}

		public Integer getPort() {
			return port;
		}
	}

	private RequestAndResponse makeRequestAndResponse( HttpServletRequest request, HttpServletResponse response ){
		RequestAndResponse obj = new RequestAndResponse();
		//body
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			int n;
			// An IOException while reading leaves the body at its default, and the remaining
			// fields are still filled.
			while ((n = request.getReader().read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			obj.setRequestBody(writer.toString());
		} catch (IOException e) {   }
		obj.setRequestHeader( getHeaderMap( request ) ); 
		obj.setRequestQueryString( request.getQueryString() );
		obj.setRequestContentType( request.getContentType() );
		obj.setRequestMethod( request.getMethod() );
		obj.setRemoteAddr( request.getRemoteAddr() );
		// Carries the response's content type as it stands before the job runs; a listener may
		// replace it through ServerEvent.
		obj.setResponseContentType( response.getContentType() );
		return obj;
	}
	private Map<String,String> getHeaderMap( HttpServletRequest request ){
		// Must stay a HashMap, because MatlabServer only deserializes HashMap, String,
		// RequestAndResponse and byte arrays. A header sent more than once keeps only the value
		// getHeader returns, the first.
		Map<String,String> map = new HashMap<String,String>();
		Enumeration enumer = request.getHeaderNames();
		while( enumer.hasMoreElements() ){
			String key=(String)enumer.nextElement();
			String value = request.getHeader(key);
			map.put(key,value);
		}
		return map;
	}
}
