/*
 * Accepts socket connections on a port, reads one serialized RequestAndResponse from each and
 * passes it to the registered ServerListeners as a ServerEvent. startServer launches a Caller
 * thread that opens the ServerSocket and serves each accepted connection to completion on that
 * same thread before accepting the next. A workerThread fires the event, then polls until a
 * listener hands a result back through ServerEvent.returnData. It then writes that result to the
 * socket and closes the connection. stopServer closes the ServerSocket to end the accept loop.
 */
package nl.selnetia.matlabserver;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import javax.swing.event.EventListenerList;

public class MatlabServer {

	/**
	 * Replaced by each workerThread for its own connection; connections are served one at a time.
	 */
	private ObjectOutputStream out = null;
	private EventListenerList flistenerList = new EventListenerList();
	private int port = 4444;
	private ServerSocket serverSocket;
	private Caller caller = null;

	public MatlabServer( int port ){
		this.port = port;
	}

	class Caller extends Thread{
		public void run(){
			try {
				dolisten();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		public void dolisten() throws IOException, ClassNotFoundException{
			serverSocket = null;
			boolean listening = true;

			try {
				serverSocket = new ServerSocket(port);
				while (listening) {
					// run() is called directly, not on a new thread, so the next accept waits
					// until this connection has been answered and closed.
					new workerThread( serverSocket.accept() ).run();
				}
			}
			finally{
				// Also reached when accept throws after stopServer has closed the socket.
				if( serverSocket != null ) serverSocket.close();
			}
		}
	}
	public void startServer() throws IOException{
		caller = new Caller();
		caller.start();
	}
	public void stopServer() throws IOException{
		// Closing serverSocket makes the waiting accept throw, which ends the listener thread. The
		// port is only freed once that thread has left accept, so this waits for it, at most a
		// second, as it may be serving a request instead. Calling this before the listener thread
		// has opened serverSocket throws a NullPointerException.
		serverSocket.close();
		try {
			caller.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		caller = null;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Not a Thread; it serves one connection from run(). Its result is set by a listener, possibly
	 * from another thread, hence the synchronized accessors.
	 */
	public class workerThread{

		private Socket socket = null;
		private Object result = null;
		public workerThread( Socket socket ){
			this.socket = socket;
		}
		public synchronized Object getResult() {
			return result;
		}
		public synchronized void setResult(Object result) {
			this.result = result;
		}

		public void run(){
			ObjectInputStream ois = null;
			try{
				out = new ObjectOutputStream(socket.getOutputStream());
				// Only RequestAndResponse, HashMap, String and byte arrays may be deserialized.
				// Any other class aborts the read with InvalidClassException, which the catch
				// below prints before the connection is closed.
				ois = new ObjectInputStream(socket.getInputStream()){
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if( !name.equals( RequestAndResponse.class.getName() )
								&& !name.equals( HashMap.class.getName() )
								&& !name.equals( String.class.getName() )
								&& !name.equals( "[B" ) ){
							throw new InvalidClassException( name, "Unexpected class in request" );
						}
						return super.resolveClass(desc);
					}
				};
				RequestAndResponse obj = (RequestAndResponse) ois.readObject();
				ServerEvent event = new ServerEvent( this, obj );
				fireServerInvokedEvent( event );
				// wait until a listener has returned its result
				while( true ){
					if( getResult() != null ){
						out.writeObject( getResult() );
						break;
					}
					Thread.sleep(100);
				}
			}
			catch( Exception  e ){
				e.printStackTrace();
				return;
			}
			finally{
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
					}
				}
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private void fireServerInvokedEvent(ServerEvent serverEvent ) {
		// Guaranteed to return a non-null array
		ServerListener[] listeners = flistenerList.getListeners(ServerListener.class);
		for (int i = 0; i < listeners.length; i++){
			listeners[i].serverInvoked( serverEvent );
		}
	}

	synchronized public void addServerListener( ServerListener listener ) {
		flistenerList.add( ServerListener.class, listener );
	}
	synchronized public void removeServerListener( ServerListener listener ) {
		flistenerList.remove(ServerListener.class, listener );
	}

}
