// Stand-in for MATLAB, which can't be had here: it plays the part of the MATLAB session that
// creates MatlabServer backends and answers each request from a MATLAB callback. It computes
// its answer from the request itself.
//
// Run after the build: java -cp target/classes stubs/MatlabHost.java 4444 4445

import java.io.IOException;

import nl.selnetia.matlabserver.MatlabServer;
import nl.selnetia.matlabserver.ServerEvent;
import nl.selnetia.matlabserver.ServerListener;

public class MatlabHost {

	public static void main( String[] args ) throws IOException{
		for( String arg : args ){
			final int port = Integer.parseInt( arg );
			MatlabServer server = new MatlabServer( port );
			server.addServerListener( new ServerListener(){
				public void serverInvoked( ServerEvent event ){
					event.setResponseStatus( 200 );
					event.setResponseContentType( "text/plain" );
					event.setResponseData( "port " + port + ": " + event.getRequestMethod() + " " + event.getArg() + "\n" );
					event.returnData();
				}
			});
			server.startServer();
			System.out.println( "MatlabServer listening on " + port );
		}
	}
}
