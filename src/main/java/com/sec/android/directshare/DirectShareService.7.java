package com.sec.android.directshare;

import android.app.Service;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class DirectShareService extends Service implements
		WifiP2pManager.ChannelListener, WifiP2pManager.ConnectionInfoListener,
		WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener {
	
    // Sockets accepted by the HTTP server; closed when the listener stops
    private static ArrayList<Socket> mSocketList = new ArrayList<Socket>();
	
	public interface DownloadListener {
		void onChange(String filenName, long totalSize, long downloadSize);
	}
	
	class WorkerThread extends Thread {
		final private HttpService httpservice;
		final private HttpServerConnection conn;
		
		public WorkerThread(final ThreadGroup threadgroup,
				final HttpService httpservice,
				final HttpServerConnection conn) {
			super(threadgroup, "WorkerThread");
			this.httpservice = httpservice;
			this.conn = conn;
		}
		
		@Override
		public void run() {
			final HttpContext context = new BasicHttpContext(null);
			
			try {
				while (!interrupted() && this.conn.isOpen()) {
					this.httpservice.handleRequest(this.conn, context);
				}
			} catch (final ConnectionClosedException ex) {
				Log.e("[SBeam]", "DirectShareService: WorkerThread 1: " + ex);
			} catch (final IOException ex) {
				Log.e("[SBeam]", "DirectShareService: WorkerThread 2: " + ex);
			} catch (final HttpException ex) {
				Log.e("[SBeam]", "DirectShareService: WorkerThread 3: " + ex);
			} finally {
				try {
					this.conn.shutdown();
				} catch (Exception ignore) {
					Log.e("[SBeam]", "DirectShareService: WorkerThread: shutdown" + ignore);
				}
			}
			
			Log.d("[SBeam]", "DirectShareService: WorkThread end.");
		}
	}
	
	public class RequestListenerThread extends Thread {
		private ThreadGroup workers = new ThreadGroup("WorKerGroup");
		
		final private ServerSocket serversocket;
		final private HttpParams params;
		final private HttpService httpService;
		
		public RequestListenerThread(final Service service, String ipaddr,
				final int port, String docRoot,
				DownloadListener listener) throws IOException {
			if (ipaddr != null && ipaddr.length() > 0) {
				this.serversocket = new ServerSocket(port, 0,
						InetAddress.getByName(ipaddr));
			} else {
				this.serversocket = new ServerSocket(port);
			}
			
			this.params = new BasicHttpParams();
			this.params
					.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000)
					// milliseconds
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
							8 * 8192).setBooleanParameter(
							CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
					.setParameter(CoreProtocolPNames.ORIGIN_SERVER,
							"HttpComponents/1.1")
					.setIntParameter("http.socket.linger", 0);

			// Set up the HTTP protocol processor
			final BasicHttpProcessor httpproc = new BasicHttpProcessor();
			
			httpproc.addInterceptor(new ResponseDate());
			httpproc.addInterceptor(new ResponseServer());
			httpproc.addInterceptor(new ResponseContent());
			httpproc.addInterceptor(new ResponseConnControl());

			// Set up request handlers
			final HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
			reqistry.register("*", new HttpFileHandler(docRoot, listener));
			
			// Set up the HTTP service
			this.httpService = new HttpService(httpproc,
					new DefaultConnectionReuseStrategy(),
					new DefaultHttpResponseFactory());
			
			this.httpService.setHandlerResolver(reqistry);
		}
		
		public void stopThread() {
			Log.e("[SBeam]",
					"DirectShareService: RequestListenerThread : stopThread");
			this.httpService.setHandlerResolver(null);
			workers.interrupt();
			
			try {
				synchronized (mSocketList) {
					for (int i = 0; i < mSocketList.size(); i++) {
						Socket socket = mSocketList.get(i);
						socket.close();
					}
					mSocketList.clear();
				}
				if (serversocket != null)
					serversocket.close();
			} catch (Exception e) {
				Log.e("[SBeam]", "DirectShareService: RequestListenerThread : "
						+ e);
			}
		}
		
		@Override
		public void run() {
			Log.d("[SBeam]",
					"DirectShareService: RequestListenerThread start. port=["
							+ this.serversocket.getLocalPort() + "]");
			
			try {
				this.serversocket.setReuseAddress(true);
			} catch (Exception e) {
				Log.e("[SBeam]",
						"DirectShareService: RequestListenerThread: " + e);
			}
			while (!interrupted()) {
				try {
					// Set up HTTP connection
					Socket socket = this.serversocket.accept();
					synchronized (mSocketList) {
						mSocketList.add(socket);
					}
					
					Log.d("[SBeam]",
							"DirectShareService: RequestListenerThread: Incoming connection from "
									+ socket.getInetAddress()
											.getHostAddress());
					DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
					conn.bind(socket, this.params);
					
					// Start worker thread
					Thread t = new WorkerThread(this.workers, this.httpService,
							conn);
					t.setDaemon(true);
					t.start();
				} catch (Exception interruptedex) {
					break;
				}
			}
			
			Log.d("[SBeam]", "DirectShareService: RequestListenerThread end.");
		}
	}
	
}
