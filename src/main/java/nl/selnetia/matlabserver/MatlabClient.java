package nl.selnetia.matlabserver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Sends one RequestAndResponse to a MatlabServer and reads the one object that it writes back.
 */
public class MatlabClient {

	/**
	 * How long createJob waits for the reply, in milliseconds.
	 */
	public static final int READ_TIMEOUT = 30000;

	private Socket socket;

	/**
	 * Connects at once, so an unreachable host or port throws here. createJob always closes the
	 * socket, so each client sends only one request.
	 */
	public MatlabClient( String hostname,Integer port ) throws IOException{
		socket = new Socket( hostname,port );
	}

	/**
	 * Returns the server's reply, or null when none came within READ_TIMEOUT. Any other failure
	 * throws. The connection is closed in both cases.
	 */
	public Object createJob( RequestAndResponse request ) throws IOException, ClassNotFoundException{
		try{
			// Applies to each blocking read, not to the whole exchange.
			socket.setSoTimeout( READ_TIMEOUT );
			// The server writes its stream header before it reads ours, so either order works;
			// the request is written and flushed before the reply is awaited.
			ObjectOutputStream oos = new ObjectOutputStream( socket.getOutputStream() );
			oos.writeObject( request );
			oos.flush();
			ObjectInputStream ois = new ObjectInputStream( socket.getInputStream() );
			return ois.readObject();
		}
		catch( SocketTimeoutException e ){
			return null;
		}
		finally{
			socket.close();
		}
	}
}
