package com.sec.android.directshare;

import android.app.Service;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;
import com.sec.android.directshare.utils.SessionInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class DirectShareService extends Service implements
		WifiP2pManager.ChannelListener,
		WifiP2pManager.ConnectionInfoListener,
		WifiP2pManager.GroupInfoListener,
		WifiP2pManager.PeerListListener {
	// Handler
	private Handler mHandler;

	private DownloadInfo mDownloadInfo; // DownloadInfo

	// Connection Information
	private String mDownloadAddress; // Address of Device for Download

	// Socket state
	private boolean mIsSocketConnected;

	private int mState;
	private Semaphore mStateLock;
	private int mAction;

	private int updateUploadCount;
	private int updateUploadTotalCount;

	private String mConnectedMac;

	private SessionInfo mSessionInfoForSender;

	public interface DownloadListener {
		void onChange(String path, long size, long pos); // fileSize, downloaded
	}

	// HTTP Handler(Send File)
	// /////////////////////////////////////////////////////////////////
	class HttpFileHandler implements HttpRequestHandler {
		private final String docRoot;
		DownloadListener downloadListener;

		public HttpFileHandler(final String docRoot,
				DownloadListener downloadListener) {
			super();
			this.docRoot = docRoot;
			this.downloadListener = downloadListener;
		}

		public void handle(final HttpRequest request,
				final HttpResponse response, final HttpContext context)
				throws HttpException, IOException {

			final String method = request.getRequestLine().getMethod()
					.toUpperCase(Locale.ENGLISH);
			if (!method.equals("GET") && !method.equals("HEAD")
					&& !method.equals("POST")) {
				throw new MethodNotSupportedException(method
						+ " method not supported");
			}
			final String target = request.getRequestLine().getUri();

			// Decode %20 and other escaped URI characters in the target
			final File file = new File(docRoot, URLDecoder.decode(target));

			long fileSize = file.length();

			// --------------------------------------------
			if (downloadListener != null)
				downloadListener.onChange(file.getAbsolutePath(), fileSize, 0); // notify

			boolean reqAbsentFile = false;
			if (mSessionInfoForSender != null) {
				if (!mSessionInfoForSender.exist(file.getPath())) {
					reqAbsentFile = true;
				} else {
					reqAbsentFile = false;
				}
			}

			if (!file.exists() || reqAbsentFile == true
					|| !isInsideDocRoot(file)) {

				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				final EntityTemplate body = new EntityTemplate(
						new ContentProducer() {
							public void writeTo(final OutputStream outstream)
									throws IOException {
								final OutputStreamWriter writer = new OutputStreamWriter(
										outstream, "UTF-8");
								writer.write("<html><body><h1>");
								writer.write("File ");
								writer.write(file.getPath());
								writer.write(" not found");
								writer.write("</h1></body></html>");
								writer.flush();
							}
						});
				body.setContentType("text/html; charset=UTF-8");
				response.setEntity(body);
				Log.d("[SBeam]", "DirectShareService: File " + file.getPath()
						+ " not found");

			} else if (!file.canRead() || file.isDirectory()) {
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
				final EntityTemplate body = new EntityTemplate(
						new ContentProducer() {

							public void writeTo(final OutputStream outstream)
									throws IOException {
								final OutputStreamWriter writer = new OutputStreamWriter(
										outstream, "UTF-8");
								writer.write("<html><body><h1>");
								writer.write("Access denied");
								writer.write("</h1></body></html>");
								writer.flush();
							}

						});
				body.setContentType("text/html; charset=UTF-8");
				response.setEntity(body);
				Log.d("[SBeam]", "DirectShareService: Cannot read file "
						+ file.getPath());

			} else {

				response.setStatusCode(HttpStatus.SC_OK);
				final FileEntity body = new FileEntity(file, "text/html");
				response.setEntity(body);
				Log.d("[SBeam]", "DirectShareService: Serving file " + file.getPath());
			}
		}

		private boolean isInsideDocRoot(final File file) throws IOException {
			final File base;
			if (docRoot == null) {
				base = new File("");
			} else if (docRoot.length() == 0) {
				base = new File(File.separator);
			} else {
				base = new File(docRoot);
			}
			String basePath = base.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath)) {
				return true;
			}
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		}

	}

	// Control Thread (Comunication of File Information)
	class ControlThread extends Thread {
		boolean mbServer = false;
		String mHostAddr = null;
		ServerSocketChannel mServer = null;
		SocketChannel mClient = null;
		Selector mSelector = null;
		boolean mbCanceled = false;
		final int CLIENT_STATE_INIT = -1;
		final int CLIENT_STATE_REQ_CONNECT = 0;
		final int CLIENT_STATE_CONNECTED = 1;
		int mClientState = CLIENT_STATE_INIT;

		public ControlThread(boolean bOwner, String hostAddr) {
			mbServer = bOwner;
			mHostAddr = hostAddr;
		}

		@Override
		public void run() {
			super.run();
			try {
				long curTime, nextTtlTime = 0;
				long notiNextTime = 0;
				if (mbServer) {
					bind();
				}
				while (!isInterrupted()) {
					curTime = System.currentTimeMillis();

					if (!mbServer) {
						connect();
					}

					int ret = mSelector.select(100l);
					Iterator iter = null;
					if (ret == 0) {
						// TTL
						if ((mClient != null)
								&& (mbServer || (mClientState == CLIENT_STATE_CONNECTED))) {
							if (nextTtlTime < curTime) {
								DirectShareMessage.sendTtl(mClient);
								nextTtlTime = curTime + 2000;
							}
						}
					} else {
						iter = mSelector.selectedKeys().iterator();
						while (iter.hasNext()) {

							SelectionKey key = (SelectionKey) iter.next();
							iter.remove();
							if (key.isAcceptable()) {
								ServerSocketChannel serverSock = (ServerSocketChannel) key
										.channel();
								mClient = serverSock.accept();
								if (mClient != null) {
									mClient.configureBlocking(false);
									serverSock.register(mSelector, 0);
									mClient.register(mSelector,
											SelectionKey.OP_READ);

									// Entry point of the control thread for
									// Server socket..
									
									mDownloadAddress = ((InetSocketAddress) mClient
													.socket()
													.getRemoteSocketAddress())
													.getAddress()
													.getHostAddress();
									
									mIsSocketConnected = true;
									lock(mStateLock);
									switch (mState) {
									case 108:
										if (mAction == 2) {
											// Sender -- Send "DOWNLOAD_INFO"
											setState(105);
											unlock(mStateLock);
											doAction(507, 0);

											DirectShareMessage.sendDownloadInfo(
													mClient,
													mDownloadInfo.mTotalFile,
													mDownloadInfo.file.get(0).fileName,
													getDeviceName());
											
										} else if (mAction == 1) {
											// Library -- Send "DEVICE_NAME"
											setState(103);
											unlock(mStateLock);

											DirectShareMessage.sendDeviceName(
													mClient,
													getDeviceName());
										} else
											unlock(mStateLock);
										break;
									case 112:
										unlock(mStateLock);
										if (mAction == 1) { // Library
																	// -- Send "DEVICE_NAME"

											DirectShareMessage
													.sendDeviceName(
															mClient,
															getDeviceName());
										} else if (mAction == 2) { // Sender
																	// -- Send "DOWNLOAD_INFO"

											DirectShareMessage
													.sendDownloadInfo(
															mClient,
															mDownloadInfo.mTotalFile,
															mDownloadInfo.file
																	.get(0).fileName,
															getDeviceName());
										}
										break;
									default:
										unlock(mStateLock);
										break;
									}
								}
							} else if (key.isConnectable()) {
								// Entry point of the control thread for
								// Client socket..
								SocketChannel c = (SocketChannel) key.channel();
								try {
									c.finishConnect();
									mClientState = CLIENT_STATE_CONNECTED;
									Log.d("[SBeam]",
											"DirectShareService: ControlClientThread: connected!");

									mIsSocketConnected = true;

									lock(mStateLock);
									switch (mState) {
									case 109:
										if (mAction == 2) {
											// Sender -- Send "DOWNLOAD_INFO"
											setState(105);
											unlock(mStateLock);
											doAction(507, 0);

											DirectShareMessage.sendDownloadInfo(
													mClient,
													mDownloadInfo.mTotalFile,
													mDownloadInfo.file.get(0).fileName,
													getDeviceName());
										} else if (mAction == 1) {
											// Library -- Send "DEVICE_NAME"
											setState(103);
											unlock(mStateLock);

											DirectShareMessage.sendDeviceName(
													mClient,
													getDeviceName());
										} else
											unlock(mStateLock);
										break;
									case 112:
										unlock(mStateLock);
										if (mAction == 1) { // Library
																	// -- Send "DEVICE_NAME"

											DirectShareMessage.sendDeviceName(
													mClient,
													getDeviceName());
										} else if (mAction == 2) { // Sender
																	// -- Send "DOWNLOAD_INFO"
											DirectShareMessage
													.sendDownloadInfo(
															mClient,
															mDownloadInfo.mTotalFile,
															mDownloadInfo.file
																	.get(0).fileName,
															getDeviceName());
										}
										break;
									default:
										unlock(mStateLock);
										Log.w("[SBeam]",
												"DirectShareService: ControlClientThread: invalid state=["
														+ getStateString(mState)
														+ "]");
										break;
									}
									if (mClient != null) {
										mClient.register(mSelector,
												SelectionKey.OP_READ);
									}
								} catch (ClosedByInterruptException e) {
									Log.e("[SBeam]",
											"DirectShareService: ControlThread 1: "
													+ e);
									break;
								} catch (ConnectException e) {
									Log.e("[SBeam]",
											"DirectShareService: ControlThread 2: "
													+ e);
									close();
									mClientState = CLIENT_STATE_INIT;
									break;
								} catch (SocketException e) {
									Log.e("[SBeam]",
											"DirectShareService: ControlThread 3: "
													+ e);
									close();
									mClientState = CLIENT_STATE_INIT;
									break;
								} catch (IOException e) {
									Log.e("[SBeam]",
											"DirectShareService: ControlThread 4: "
													+ e);

									close();
									mClientState = CLIENT_STATE_INIT;
									break;
								}

							} else if (key.isReadable()) {
								ByteBuffer head = ByteBuffer.allocateDirect(8);
								if (read(key, head) == -1) {
									Log.w("[SBeam]",
											"DirectShareService: ControlThread : read -1 ("
													+ mbCanceled + ")");
									if (!mbCanceled)
										sendMsgSendingToFail();
									interrupt();
									break;
								}

								int cmd = head.getInt();
								int len = head.getInt();

								ByteBuffer data = null;
								if (len > 0) {
									data = ByteBuffer.allocate(len);
									if (read(key, data) == -1) {
										lock(mStateLock);
										if (mAction == 1) {
											if (mState == 103
													|| mState == 112) {
												unlock(mStateLock);
												sendMsgSendingToFail();
											}
										} else {
											unlock(mStateLock);
										}
										interrupt();
										break;
									}
								}

								// process message based on command
								switch (cmd) {
								case 3:
									if (data != null) {
										int state = data.getInt();
										Log.w("[SBeam]",
												"DirectShareService: ----#cmd=[CMD_DOWNLOAD_STATE] "
														+ state);

										// Update the progress and time
										updateUploadPrgress(state);
										if (System.currentTimeMillis() >= notiNextTime) {
											UpLoadstateNotification(state);
											notiNextTime = (System
													.currentTimeMillis() + 300);
										}
									}
									break;
								case 4:
									if (data != null) {
										Log.w("[SBeam]",
												"DirectShareService: ----#cmd=[CMD_DEVICE_NAME]");

										if (mAction == 2) {
											String deviceName = DirectShareMessage
													.getString(
															data,
															64);
											setDeviceName(deviceName);
										} else if (mAction == 1) {
											doAction(505,
													0);
											setState(107);
										}
									}
									break;
								case 2:
									if (data != null) {
										int fileCount = data.getInt();
										String fileName = DirectShareMessage
												.getString(
														data,
														256);
										String deviceName = DirectShareMessage
												.getString(
														data,
														64);
										setDeviceName(deviceName);
										Log.w("[SBeam]",
												"DirectShareService: ----#cmd=[CMD_DOWNLOAD_INFO]"
														+ " fileName=["
														+ fileName
														+ "]"
														+ ", deviceName=["
														+ deviceName + "]");

										if (mAction == 1) {
											startUpload(fileName,
													deviceName, fileCount);
											/*
											 * We are connected to the p2p
											 * server. Save group owner MAC.
											 */
											mConnectedMac = getDeviceAddress(deviceName);
											Log.d("[SBeam]",
													"DirectShareService: ****> Connected da=["
															+ getMac(mConnectedMac)
															+ "]");
										}
									}
									break;
								case 7:
									Log.w("[SBeam]",
											"DirectShareService: ----#cmd=[CMD_USER_CANCEL]");
									mHandler.sendEmptyMessage(103);
									interrupt();
									break;

								case 1:
									Log.w("[SBeam]",
											"DirectShareService: ----#cmd=[CMD_DOWNLOAD_END]");
									UpLoadstopNotification();

									lock(mStateLock);
									switch (mState) {
									case 103:
										unlock(mStateLock);
										uploaded();

										doAction(506,
												0);

										interrupt();
										break;
									case 112:
										unlock(mStateLock);

										doAction(506,
												0);

										interrupt();
										break;
									default:
										unlock(mStateLock);
										Log.w("[SBeam]",
												"DirectShareService: ControlServerThread: invalid state=["
														+ getStateString(mState)
														+ "]");
										break;
									}

									break;

								case 9:
									if (data != null) {
										Log.w("[SBeam]",
												"DirectShareService: ----#cmd=[CMD_DOWNLOAD_END_ONEFILE]");
										String downloadedFileName = DirectShareMessage
												.getString(data, len);
										if (updateUploadCount < updateUploadTotalCount) {
											updateUploadCount = updateUploadCount + 1;
										}
										updateUploadFileCount(
												downloadedFileName,
												updateUploadCount,
												updateUploadTotalCount);
									}
									break;
								case 5:
									break;
								default:
									Log.d("[SBeam]",
											"DirectShareService: ControlServerThread : Unhandle command "
													+ cmd);
									break;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				Log.e("[SBeam]", "DirectShareService: ControlThread : " + e);
			} catch (ClosedSelectorException e) {
				Log.e("[SBeam]", "DirectShareService: ControlThread : " + e);
			} finally {
				close();
			}
			Log.d("[SBeam]", "DirectShareService: ControlThread : End of Thread.");
		}

		public void sendDownloadEnd() {
			DirectShareMessage.sendDownloadEnd(mClient);
		}

		public void sendCancel() {
			Log.d("[SBeam]", "DirectShareService: ControlThread : sendCancel");
			mbCanceled = true;
			DirectShareMessage.sendCancel(mClient);
			sendMsgSendingToFail();
		}

		public void sendDownloadEndOnefile(String downloadedFileName) {
			DirectShareMessage.sendDownloadEndOnefile(mClient,
					downloadedFileName);
		}

		public void sendDownloadState(int state) {
			DirectShareMessage.sendDownloadState(mClient, state);

		}

		private void bind() throws IOException {
			close();
			mServer = ServerSocketChannel.open();
			mServer.configureBlocking(false);
			mSelector = Selector.open();
			mServer.register(mSelector, SelectionKey.OP_ACCEPT);

			SocketAddress addr = new InetSocketAddress(10022);
			mServer.socket().bind(addr);
		}

		private void connect() throws IOException, ClosedSelectorException {

			if (mClientState == CLIENT_STATE_INIT) {
				mClient = SocketChannel.open();
				mClient.configureBlocking(false);
				mSelector = Selector.open();
				mClient.register(mSelector, SelectionKey.OP_CONNECT);

				InetSocketAddress addr = new InetSocketAddress(mHostAddr, 10022);
				mClient.connect(addr);
				mClientState = CLIENT_STATE_REQ_CONNECT;
			}
		}

		private void close() {
			if (mSelector != null) {
				try {
					mSelector.close();
				} catch (IOException e) {
					Log.e("[SBeam]", "DirectShareService: ControlThread : Selector "
							+ e);
				}
			}
			if (mClient != null) {
				try {
					mClient.close();
				} catch (IOException e) {
					Log.e("[SBeam]", "DirectShareService: ControlThread : Client "
							+ e);
				}
			}

			if (mServer != null) {
				try {
					mServer.close();
				} catch (IOException e) {
					Log.e("[SBeam]", "DirectShareService: ControlThread : Server "
							+ e);
				}

			}
		}

		private int read(SelectionKey key, ByteBuffer buf) throws IOException {
			SocketChannel c = (SocketChannel) key.channel();
			int ret;
			int offset = 0;
			int len = buf.limit();

			while (offset < len) {
				if ((ret = c.read(buf)) == -1) {
					offset = -1;
					return offset;
				}
				offset += ret;
			}
			buf.flip();
			return offset;
		}
	}
}
