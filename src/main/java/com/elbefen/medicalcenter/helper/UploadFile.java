/*
 * Moves one file between the device and a server over plain TCP sockets that speak line-based text
 * commands. UploadFileGet pulls a file into savePath/files in blocks. UploadFileSend and
 * UploadFileSendCrashLog push a local file in blocks under a server-issued temporary name, then
 * call sendOkMsg to post the message that carries the file to its recipients. Each asynchronous
 * method starts a worker thread for the transfer and a companion thread that broadcasts progress
 * once a second and periodically stores sendpos in FileInf, so a later call resumes from that
 * offset. The threads coordinate only through plain fields, mainly sendstatus, filesendpos and
 * isget.
 */
package com.elbefen.medicalcenter.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.mynciclib.helper.CheckDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.helper.FileDispose;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile {
	private String TAG = "mamsfile";
	/**
	 * Server-side identifier of the file. It names the download target under savePath/files, its
	 * part before the first dot is compared with the local file's FileMD5 result, and it is split
	 * on the last dot into name and extension for uploadcompleted.
	 */
	public String fileId = "";
	/**
	 * True while a transfer is active. Every worker loop tests it at the top of each pass, so
	 * clearing it (stopSendData, returnaction, sendOkMsg failures) ends the transfer at the next
	 * pass.
	 */
	public boolean sendstatus = false;
	/**
	 * Echoed in broadcasts so the receiver can locate the entry it concerns; this class does not
	 * interpret it.
	 */
	private int position = 0;
	/**
	 * Reset to false when an upload starts; the upload progress thread treats true as an extra
	 * stop condition.
	 */
	private boolean dataOver = false;
	/**
	 * filesendpos is the byte offset of the next block, written by the worker and read by the
	 * progress thread. fileSize comes from the FileInf filesize column and is used only by
	 * downloads.
	 */
	private int filesendpos = 0, fileSize = 0;
	/**
	 * Set while a download runs, so a second UploadFileGet call on the same object only broadcasts
	 * and returns. The download progress thread loops on it.
	 */
	private boolean isget = false;
	/**
	 * Destination of the current download, opened in UploadFileGet and closed either at the end of
	 * the worker thread or by returnaction.
	 */
	private RandomAccessFile randomFile = null;
	/**
	 * Message body sent as the "content" field by sendOkMsg.
	 */
	private String msf = null;
	/**
	 * sendGruop keeps the whole group as given and is echoed in every broadcast; sendAddress is
	 * the same list without the own id and is the recipient list sent by sendOkMsg.
	 */
	private JSONArray sendAddress = null, sendGruop = null;
	/**
	 * Every transfer start and stopSendData closes and clears all sockets held here.
	 */
	private List<Socket> fileSocketList = null;
	/**
	 * Row id of this message in both FileInf and MsgList; it is part of every query and update.
	 */
	public long msgid = -1;
	/**
	 * Temporary upload name issued by the server. UploadFileSend loads it from FileInf and stores
	 * it back, so a resumed upload keeps writing to the same server file.
	 */
	public String tempName = "";
	/**
	 * Sent as the "type" field of the content object in sendOkMsg.
	 */
	public String msgtype = "";
	private Context context;

	/**
	 * Parses sendgroup twice: once kept whole and once filtered into the recipient list. If
	 * sendgroup is not a valid JSON array, the exception is printed, sendGruop stays null and
	 * sendAddress stays empty.
	 */
	public UploadFile(long id, String fileid, String sendgroup,
			boolean sendstatus, int position, Context context, String msfStr,
			String msq_type) {
		this.msgid = id;
		this.fileId = fileid;
		this.sendstatus = sendstatus;
		this.position = position;
		this.context = context;
		sendAddress = new JSONArray();
		this.msf = msfStr;
		msgtype = msq_type;
		fileSocketList = new ArrayList<Socket>();
		try {
			this.sendGruop = new JSONArray(sendgroup);
			JSONArray tempArray = new JSONArray(sendgroup);
			for (int i = 0; i < tempArray.length(); i++) {
				try {
					// equals is called on a String, so only string entries can match the own id. A
					// numeric entry such as 42 is parsed as a number and is kept even when selfId
					// is 42.
					if (!((ApplicationApp.selfId + "")
							.equals(tempArray.get(i)))) { // 不发送自身
						sendAddress.put(tempArray.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	// 拼入SQL的字符串加引号并转义
	private static String sqlQuote(String value) {
		// String.valueOf turns null into the text null, so a null argument becomes the quoted
		// literal 'null' and not SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Compares canonical paths, which resolves ".." segments and symbolic links before the prefix
	 * test. The appended separator keeps a sibling such as files2/x from passing as inside files.
	 * For example, a fileId of ../x resolves to savePath/x, which lacks the savePath/files/
	 * prefix, so the result is false. Any IOException while resolving counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Starts a resumable download and returns at once. It looks up the FileInf row, checks the
	 * target path, short-circuits when an identical local file already exists, opens the target
	 * and then starts a worker thread and a progress thread. Both threads depend on randomFile,
	 * fileSize and filesendpos prepared here.
	 */
	public void UploadFileGet() {
		sendstatus = true;
		sendUpdateBoardCast();
		// The update broadcast above goes out even for a repeated call; only the first call while
		// isget is clear gets past this guard.
		if (isget == false) {
			isget = true;
		} else {
			return;
		}
		for (int i = 0; i < fileSocketList.size(); i++) {
			try {
				fileSocketList.get(i).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fileSocketList.clear();
		// The row must match fileId, msgid and the logged-in account. With no match the method
		// clears the status and stops before touching the file system.
		Cursor c = ApplicationApp.mamsDB.querySQL("select * from FileInf where fileid="
				+ sqlQuote(fileId)
				+ " and id="
				+ msgid
				+ " and username="
				+ sqlQuote(ApplicationApp.accountName));
		// The empty branch leaves the cursor on the first row, which the reads of filesize and
		// sendpos below rely on.
		if (c.moveToFirst()) {
		} else {
			c.close();
			sendstatus = false;
			sendUpdateBoardCast();
			return;
		}
		String fileName = ApplicationApp.savePath + "/files/" + fileId;
		fileSize = c.getInt(c.getColumnIndex("filesize"));

		File file = new File(fileName);
		// The path is checked before any file is created, so a fileId that contains path segments
		// cannot cause a file to be created outside the files folder.
		if (!isInsideDir(new File(ApplicationApp.savePath + "/files/"), file)) {
			c.close();
			Log.e(TAG, "UploadFile UploadFileGet invalid fileid");
			returnaction();
			return;
		}
		if (!file.exists()) {
			try {
				// If the first create fails, for example because the folder is missing, the folder
				// is created and creation is tried once more; a second failure abandons the
				// download.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				File dirFile = new File(ApplicationApp.savePath + "/files/");
				dirFile.mkdirs();
				try {
					file.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
					c.close();
					returnaction();
					return;
				}
				Log.e(TAG, "UploadFile2Send create file exception e");
			}
		} else {
			String str = DataDispose.FileMD5(fileName);
			// The expected hash is fileId up to the first dot: "abc.pdf" is turned into "abc@pdf",
			// split on "@", and "abc" is compared with the local result. A match marks the
			// download as complete at fileSize without opening a socket.
			if (fileId.replace(".", "@").split("@")[0].equals(str)) {
				c.close();
				sendstatus = false;
				filesendpos = fileSize;
				ApplicationApp.mamsDB
						.execSQL("update FileInf set sendpos=" + filesendpos
								+ " where fileid=" + sqlQuote(fileId) + " and id="
								+ msgid);
				sendBoardCast(fileSize, 0);
				// No thread is started on this path, so isget is cleared here to allow later
				// calls.
				isget = false;
				sendTypeBoardCast("fileexist_get");
				return;
			}
		}
		try {
			// Mode "rw" keeps existing content, so bytes from an interrupted download stay in
			// place and later blocks are written at their offsets.
			randomFile = new RandomAccessFile(fileName, "rw");
		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			Log.e(TAG, "UploadFile UploadFileGet FileNotFoundException");
			c.close();
			returnaction();
			return;
		}

	
		// Read before the cursor is closed and captured as final so the worker thread can start
		// from the stored resume offset.
		final int sendposT = c.getInt(c.getColumnIndex("sendpos"));
		c.close();
		new Thread() {
			public void run() {
				filesendpos = sendposT;
				int getSize = 0, returnCountsize = 0,filesendcount = 0;
				// Reply lines are read one byte at a time from the raw stream, so no bytes of the
				// block data that follows a header line are consumed by buffering.
				byte readerbyte[] = new byte[ApplicationApp.fileblockSize], bytetemp[] = new byte[1];
				Socket socket = null;
				OutputStream outStream = null;
				StringBuilder sbBuilder = new StringBuilder();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				try {
					socket = new Socket(ApplicationApp.ipAdd,
							ApplicationApp.port);
					outStream = socket.getOutputStream();
				} catch (UnknownHostException e1) {
					sendUpdateBoardCast();
					e1.printStackTrace();
					Log.e(TAG, "UploadFile2Send UnknownHostException 1");
					returnaction();
					return;
				} catch (IOException e1) {
					sendUpdateBoardCast();
					e1.printStackTrace();
					Log.e(TAG, "UploadFile2Send IOException 1");
					returnaction();
					return;
				}
				boolean headerRead = false;
				try {
					// The first request asks for offset 0 and length 0; its reply carries the
					// server's file size, which must agree with FileInf before any data is
					// fetched.
					outStream.write(("downloadfile " + fileId + " 0 0\r\n")
							.getBytes());

					// Collects one reply line up to the line feed. The line must begin with '+',
					// and more than 50 characters without a line feed abandons the download.
					while (true) {
						socket.getInputStream().read(bytetemp);
						sbBuilder.append(new String(bytetemp));
						if (bytetemp[0] == 0x0A) {
							if (sbBuilder.toString().startsWith("+") == false) {
								returnaction();
								return;
							}
							// The first two whitespace-separated tokens are skipped; the third
							// must equal fileSize, otherwise the stored copy is treated as damaged
							// and "fileerror" is broadcast.
							Scanner scanner = new Scanner(sbBuilder.toString());
							scanner.next();
							scanner.next();

							if (fileSize != scanner.nextInt()) {
								sendstatus = false;
								sendTypeBoardCast("fileerror");
								returnaction();
								Log.e(TAG, "服务器端文件已损坏,请提示用户重传！");
								return;
							}
							sbBuilder.delete(0, sbBuilder.length());
							break;
						} else {
							if (sbBuilder.length() > 50) {
								returnaction();
								return;
							}
						}
					}
					
					// A second status line follows the size reply. Only its leading '+' is
					// checked, and its content is discarded.
					while (true) {
						socket.getInputStream().read(bytetemp);
						sbBuilder.append(new String(bytetemp));
						if (bytetemp[0] == 0x0A) {
							if (sbBuilder.toString().startsWith("+") == false) {
								returnaction();
								return;
							}
							sbBuilder.delete(0, sbBuilder.length());
							break;
						} else {
							if (sbBuilder.length() > 50) {
								returnaction();
								return;
							}
						}
					}
					// Marks that the socket now belongs to the block loop; the finally clause
					// closes it only when the header exchange ended early.
					headerRead = true;
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.e(TAG,
							"UploadFile Fileget 获取文件大小 IOExceptin ");
					returnaction();
					return;
				} finally {
					if (!headerRead) {
						FileDispose.closeQuietly(socket);
					}
				}
				forbegin: while (true) {
					if (sendstatus == false) {
						break forbegin;
					}
					// filesendcount is reset by every complete reply line, so more than 3
					// consecutive failures end the download.
					if(filesendcount > 3) {
						sendstatus = false;
						sendUpdateBoardCast();
						break forbegin;
					}
					try {
						getSize = ApplicationApp.fileblockSize;
						// The last request is clipped to the remaining bytes. Assuming a block
						// size of 4096, fileSize 10000 and filesendpos 8192 give a request of 1808
						// bytes.
						if((filesendpos+ ApplicationApp.fileblockSize) >= fileSize) {
							getSize = fileSize - filesendpos;
						}
						outStream.write(("downloadfile " + fileId + " "
								+ filesendpos + " " + getSize + "\r\n")
								.getBytes());
						// An over-long line clears sendstatus but still falls through to the '+'
						// check below.
						while (true) {
							socket.getInputStream().read(bytetemp);
							sbBuilder.append(new String(bytetemp));
							if (bytetemp[0] == 0x0A) {
								filesendcount = 0;
								break;
							} else {
								if (sbBuilder.length() > 50) {
									sendstatus = false;
									sendUpdateBoardCast();
									break;
								}
							}
						}
						if (sbBuilder.toString().startsWith("+") == false) {
							sendstatus = false;
							sendUpdateBoardCast();
							break forbegin;
						}
						// The second token is the byte count the server will actually send, and it
						// replaces the requested length.
						Scanner scanner = new Scanner(sbBuilder.toString());
						scanner.next();
						getSize = scanner.nextInt();
						sbBuilder.delete(0, sbBuilder.length());
						returnCountsize = 0;
						while (returnCountsize < getSize) {
							try {
								// Each read is capped at the bytes still missing, so the status
								// line that follows the data is not consumed here. A short read
								// just loops again.
								int returnSize = socket.getInputStream().read(
										readerbyte, 0,
										getSize - returnCountsize);
								Log.d(TAG,"returnCountsize="+returnCountsize+"  getsize="+returnSize);
								returnCountsize += returnSize;
								baos.write(readerbyte, 0, returnSize);
							} catch (Exception e) {
								Log.e(TAG,
										"UploadFile Fileget 下载文件、、、、、、 IOExceptin ");
								baos.reset();
								sbBuilder.delete(0, sbBuilder.length());
								filesendcount +=1;
								continue forbegin;
							}
						}

						while (true) { // success
							socket.getInputStream().read(bytetemp);
							sbBuilder.append(new String(bytetemp));
							if (bytetemp[0] == 0x0A) {

								break;
							} else {
								if (sbBuilder.length() > 50) {
									sendstatus = false;
									sendUpdateBoardCast();
									break;
								}
							}
						}
						if (sbBuilder.toString().startsWith("+") == false) {
							sendstatus = false;
							sendUpdateBoardCast();
							break forbegin;
						}
						// The final block is written and ends the loop. For example, 8192 plus
						// 1808 reaches 10000, so filesendpos becomes fileSize. A middle block is
						// written only when its full length arrived; otherwise nothing is written
						// and the same offset is requested again.
						if (filesendpos + returnCountsize >= fileSize) {
							randomFile.seek(filesendpos);
							randomFile.write(baos.toByteArray());
							filesendpos = fileSize;
							sendstatus = false;
						} else if(baos.size()==getSize) {
							randomFile.seek(filesendpos);
							randomFile.write(baos.toByteArray());
							filesendpos =filesendpos + returnCountsize;
						} else {
							Log.e(TAG, "filesendpos="+filesendpos+" "+(filesendpos/1024)+" baos.size="+baos.size()+" strlength="+sbBuilder.length());
						}
						baos.reset();
						sbBuilder.delete(0, sbBuilder.length());
						getSize = 0;
						returnCountsize = 0;
					} catch (UnknownHostException e) {
						e.printStackTrace();
						filesendcount +=1;
						baos.reset();
						getSize = 0;
						returnCountsize = 0;
						sbBuilder.delete(0, sbBuilder.length());
					} catch (IOException e) {
						e.printStackTrace();
						filesendcount +=1;
						baos.reset();
						getSize = 0;
						returnCountsize = 0;
						sbBuilder.delete(0, sbBuilder.length());
						continue forbegin;
					}
				}
				try {
					outStream.close();
					if (socket != null) {
						socket.close();
					}
					if (randomFile != null) {
						randomFile.close();
						randomFile = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG,
							"UploadFile2Send FileInputStream in.close() exception e");
				}
				// Cleared last, after the file is closed, so the progress thread's final write
				// records the finished position.
				isget = false;
			}
		}.start();
		// Once a second, broadcasts the position if it moved and the download is not yet complete.
		// On every sixth pass it also writes sendpos to FileInf, but only when the position
		// changed since the last broadcast (including during that pass's sleep).
		new Thread() {
			int i = 0, bsendborder = 0;

			public void run() {
				while (isget) {
					try {
						if (bsendborder != filesendpos
								&& filesendpos != fileSize) {
							Log.i(TAG,
									"sendBoardCast() 333 dbthread sendstatus=="
											+ sendstatus);
							sendBoardCast(filesendpos, 0);
							bsendborder = filesendpos;
						}
						Thread.sleep(1000);
						i++;
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.e(TAG,
								"通知界面显示 和保存下载进度线程  InterruptedException");

					}
					if (i % 6 == 0 && bsendborder != filesendpos) {
						ApplicationApp.mamsDB.execSQL("update FileInf set sendpos="
								+ filesendpos + " where fileid=" + sqlQuote(fileId) + " and id="
								+ msgid);
					}
				}
				// After the worker clears isget, one last broadcast and write store the final
				// offset, which is fileSize on success.
				sendBoardCast(filesendpos, 0);
				ApplicationApp.mamsDB.execSQL("update FileInf set sendpos="
						+ filesendpos + " where fileid=" + sqlQuote(fileId) + " and id="
						+ msgid);
			}

		}.start();
	}
	
	/**
	 * Common failure exit. It clears the status, broadcasts, clears isget (which releases the
	 * download guard and stops the download progress thread) and closes the download target if one
	 * is open. On upload paths randomFile is normally null, so only the status reset applies.
	 */
	private void returnaction() { 
		sendstatus = false;
		sendUpdateBoardCast();
		isget = false;
		try {
			if(randomFile != null)
				randomFile.close();
			randomFile = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		randomFile = null;
		return;
	}

	/**
	 * Starts a resumable upload of the local file named in the FileInf path column and returns at
	 * once. The worker first asks whether the server already holds fileId, then obtains a
	 * temporary name if none is stored, then sends blocks from the stored sendpos. At end of file
	 * it announces completion and posts the message through sendOkMsg.
	 */
	public void UploadFileSend() {
		dataOver = false;
		sendstatus = true;
		sendUpdateBoardCast();
		try {
			for (int i = 0; i < fileSocketList.size(); i++) {
				fileSocketList.get(i).close();
			}
			fileSocketList.clear();
		} catch (UnknownHostException e1) {
			Log.e(TAG, "new FileSend Socket Exceptione1 ");
			return;
		} catch (IOException e1) {
			Log.e(TAG, "new FileSend Socket Exceptione2 ");
			return;
		}
		Cursor c = ApplicationApp.mamsDB.querySQL("select * from FileInf where fileid="
				+ sqlQuote(fileId)
				+ " and id="
				+ msgid
				+ " and username="
				+ sqlQuote(ApplicationApp.accountName));
		if (c.moveToFirst()) {
		} else {
			c.close();
			sendstatus = false;
			sendUpdateBoardCast();
			return;
		}

		// A missing source file is reported to the user and stops the upload before any thread
		// starts.
		File file = new File(c.getString(c.getColumnIndex("path")));
		if(file.exists() == false) {
			c.close();
			sendstatus = false;
			sendUpdateBoardCast();
			ApplicationApp.toastShow("文件不存在");
			return;
		}
		final String pathStringT = c.getString(c.getColumnIndex("path"));
		final int sendposT = c.getInt(c.getColumnIndex("sendpos"));
		// The stored temporary name is reused, so a resumed upload appends to the server file
		// begun earlier.
		tempName = c.getString(c.getColumnIndex("tempname"));
		c.close();

		new Thread() {
			public void run() {
				File file = new File(pathStringT);
				filesendpos = sendposT;
				// In this class's broadcasts, MSG_TYPE 4 accompanies upload progress and 5 is sent
				// after the message has been posted.
				sendBoardCast(filesendpos, 4);

				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					Log.e(TAG, "UploadFile FileNotFoundException e1 ");
					sendstatus = false;
					sendUpdateBoardCast();
					return;
				}
				long retry = 0;
				try {
					// skip may move fewer bytes than asked. The stream is then reopened and
					// skipped again, up to 3 more times; after the third miss the upload is
					// abandoned.
					long skippos = in.skip(filesendpos);
					while (filesendpos != skippos && retry < 3) {
						Log.e(TAG, "文件跳到指定位置错误！retry=" + retry);
						in.close();
						in = new FileInputStream(file);
						skippos = in.skip(filesendpos);
						retry++;
					}
					if (retry >= 3) {
						sendstatus = false;
						sendUpdateBoardCast();
						return;
					}
				} catch (IOException e1) {
					Log.e(TAG, "FileSendSContent skip exception e");
					e1.printStackTrace();
					sendstatus = false;
					sendUpdateBoardCast();
					return;
				}
				int filesendcount = 0;
				byte b[] = new byte[ApplicationApp.fileblockSize];
				BufferedReader reader = null;
				String result = "+success";
				Socket socket = null;
				OutputStream outStream = null;
				int len = 0;
				boolean dataover = false;
				try {
					socket = new Socket(ApplicationApp.ipAdd,
							ApplicationApp.port);
					outStream = socket.getOutputStream();
					// Replies on the upload connection are read whole lines at a time, because no
					// raw data is read back on it.
					reader = new BufferedReader(new InputStreamReader(
							socket.getInputStream()));
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
					Log.e(TAG, "UploadFile2Send UnknownHostException 1");
					sendstatus = false;
					sendUpdateBoardCast();
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.e(TAG, "UploadFile2Send IOException 2");
					sendstatus = false;
					sendUpdateBoardCast();
					return;
				}
				try { // 检查文件是否存在并断点传输
					JSONArray fileExitA = new JSONArray();
					fileExitA.put("checkfileexists");
					fileExitA.put(fileId);
					// A '+' reply means the server already holds fileId. The position jumps to the
					// full length, the message is posted directly and no blocks are sent.
					outStream.write((fileExitA.toString() + "\r\n").getBytes());
					result = reader.readLine();
					if (result != null && result.startsWith("+")) {
						sendTypeBoardCast("fileexist_send");
						filesendpos = (int) file.length();
						sendstatus= true;
						Thread.sleep(1000);
						if (sendOkMsg()) {
							sendBoardCast(filesendpos, 5);
							stopSendData();
						} else {
							sendBoardCast(filesendpos, 4);
							returnaction();
						}
						FileDispose.closeQuietly(reader, in, socket);
						return;
					}
				} catch (Exception e) { 
					returnaction();
					FileDispose.closeQuietly(reader, in, socket);
					return;
				}
				byte datab[] = null;

				try { // 获取临时文件名
					// A new temporary name is requested only when none is stored. It is saved in
					// FileInf under this account so a later resume finds it.
					if(tempName == null || tempName.isEmpty()) { 
						JSONArray zeroArray = new JSONArray();
						zeroArray.put("adduploadfile");// 向服务器申请临时文件名
						outStream.write((zeroArray.toString()+"\r\n").getBytes());
						result = reader.readLine();
						if (result != null && result.startsWith("+")) {
							// Drops the leading '+' of the reply to keep only the name.
							tempName = result.substring(1, result.length());
							ApplicationApp.mamsDB.execSQL("update FileInf set tempname="+ sqlQuote(tempName)+" where fileid="+ sqlQuote(fileId)+ " and id="+ msgid +" and username="+ sqlQuote(ApplicationApp.accountName));
						} else {
							returnaction();
							FileDispose.closeQuietly(reader, in, socket);
							return;
						}
					}
					// Primes the loop so its first pass reads a block.
					result = "+success";
				} catch (Exception e) {
					Log.e(TAG, "UploadFile adduploadfile file  exception e");
					sendstatus = false;
					sendUpdateBoardCast();
					FileDispose.closeQuietly(reader, in, socket);
					return;
				}

				// A block is read from the file only when the previous reply began with '+'.
				// Otherwise the previous datab is sent again at the same offset, so a failed block
				// is retried without rereading the file.
				forbegin: while (true) {
					if (sendstatus == false) {
						break forbegin;
					}
					if (dataover) {
						break forbegin;
					}
					if (filesendcount > 3) {
						stopSendData();
						Log.e(TAG, "filesendcount>3 break oooo ");
						break;
					}
					if (result.startsWith("+")) {
						try {
							len = in.read(b);
							// At end of file, the completion request carries tempName, the file
							// name and extension split on the last dot, and the file length. For
							// example, "report.v2.pdf" gives "report.v2" and "pdf"; with no dot
							// the extension is empty.
							if (len == -1) {
								Log.i(TAG, "数据读取OVER dataOver=true");
								JSONArray fileComplete = new JSONArray();
								fileComplete.put("uploadcompleted");
								fileComplete.put(tempName);
								String filetype = "";
								int postemp = fileId.lastIndexOf(".");
								String filename = "";
								if(postemp == -1) {
									filename = fileId;
								} else {
									filename = fileId.substring(0, postemp);
									filetype = fileId.substring(postemp+1, fileId.length());
								}
								fileComplete.put(filename);
								fileComplete.put(filetype);
								fileComplete.put(file.length());
								try {
									outStream.write(
											(fileComplete.toString() + "\r\n").getBytes());
									result = reader.readLine();
									// Only a reply that is '+' immediately followed by fileId
									// counts as acceptance of the assembled file.
									if(result != null && result.startsWith("+"+fileId)) {
										if(sendOkMsg()) {
											Thread.sleep(1000);
											sendBoardCast(filesendpos, 5);
											stopSendData();
										} else {
											stopSendData();
										}
										break forbegin;
									} else if(result.startsWith("-")) {
										filesendpos = 0;
										ApplicationApp.mamsDB.execSQL("update FileInf set sendpos=" + filesendpos+ " where fileid=" + sqlQuote(fileId) + " and id="+ msgid);
										in.close();
										try {
											in = new FileInputStream(file);
										} catch (FileNotFoundException e1) {
											e1.printStackTrace();
											Log.e(TAG, "UploadFile FileNotFoundException e1 ");
											stopSendData();
											returnaction();
											return;
										}
										sendTypeBoardCast("filesend_retry");
										result = "+";
										continue;
									} else if(result.equals("0")) {
										stopSendData();
										returnaction();
										break;
									}
								} catch (Exception e) {
									Log.e(TAG, "UploadFile send outStream.write((fileComplete.toString()).getBytes());");
								}
								dataover = true;
							}
							// A full block is sent straight from the read buffer, which is not
							// refilled until a '+' reply allows the next read.
							datab = b;
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(TAG, "socket read over  IOException 1");
							stopSendData();
						}
						// A short read is copied into an array of exactly len bytes so the length
						// in the header matches the payload. For example, 1500 bytes read give a
						// 1500-byte array.
						if(len < ApplicationApp.fileblockSize) {
							try {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								baos.write(b,0,len);
								datab = baos.toByteArray();
							} catch (Exception e2) {
								stopSendData();
								e2.printStackTrace();
								break forbegin;	
							}
						}
					}
					try {
						// Two-step exchange: the header names the temporary file, offset and
						// length; after a '+' the raw bytes follow, and a second '+' confirms
						// storage. Only then does filesendpos advance by len.
						outStream.write(("uploadfile "
								+ tempName + " " + (filesendpos) + " " + datab.length + "\r\n")
								.getBytes());
						result = reader.readLine();
						if (result.startsWith("+")) {
							outStream.write(datab);
							result = reader.readLine();
							if (result.startsWith("+") == false) { // 服务器未确认保存，重试
								filesendcount++;
								continue forbegin;
							}
							filesendcount = 0;
							filesendpos += len;
						} else {
							filesendcount++;
							continue forbegin;
						}
					} catch (Exception e) {
						e.printStackTrace();
						filesendcount++;
						result = "";
						Log.e(TAG,
								"socket reader.readLine();  IOException 1");
						// Both branches call stopSendData, which clears sendstatus, so the next
						// pass of the loop exits. The branch taken when the network is usable
						// first reopens the connection.
						if (CheckDispose.checkNetUsable(context)) {
							stopSendData();
						} else {
							stopSendData();
							continue forbegin;
						}
						try {
							reader.close();
							outStream.close();
							socket.close();
							socket = null;
							socket = new Socket(ApplicationApp.ipAdd,
									ApplicationApp.port);
							outStream = socket.getOutputStream();
							reader = new BufferedReader(new InputStreamReader(
									socket.getInputStream()));
							continue forbegin;
						} catch (UnknownHostException e1) {
							e1.printStackTrace();
							Log.e(TAG, "UploadFile2Send UnknownHostException 1");
							stopSendData();
							continue forbegin;
						} catch (IOException e1) {
							e1.printStackTrace();
							Log.e(TAG, "UploadFile2Send IOException 4");
							stopSendData();
							continue forbegin;
						} catch (Exception ee) {
							Log.e(TAG, "UploadFile exception ee e ");
							stopSendData();
							continue forbegin;
						}
					}
				}
				
				try {
					outStream.close();
					reader.close();
					in.close();
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG,
							"UploadFile2Send FileInputStream in.close() exception e");
				}
			}
		}.start();
		// Upload progress thread. It broadcasts the position each second while it changes and
		// writes sendpos to FileInf on every sixth pass, only when the position changed since the
		// last broadcast. Unlike the download thread, it also broadcasts the full length, and it
		// writes the final position when the upload stops.
		new Thread() {
			int i = 0, bsendborder = 0;

			public void run() {
				while (sendstatus) {
					if (dataOver) {
						break;
					}
					try {
						if (bsendborder != filesendpos) {
							sendBoardCast(filesendpos, 4);
							bsendborder = filesendpos;
						}
						Thread.sleep(1000);
						i++;
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.e(TAG,
								"UploadFile2Send send-->通知界面显示 和保存下载进度线程  InterruptedException e");
					}
					if (i % 6 == 0 && bsendborder != filesendpos) {
						ApplicationApp.mamsDB.execSQL("update FileInf set sendpos="
								+ filesendpos + " where fileid=" + sqlQuote(fileId) + " and id="
								+ msgid);
					}
				}
				ApplicationApp.mamsDB.execSQL("update FileInf set sendpos="
						+ filesendpos + " where fileid=" + sqlQuote(fileId) + " and id="
						+ msgid);
			}

		}.start();

	}

	/**
	 * Synchronous form of the upload for a file given by path. It blocks the calling thread,
	 * always starts at offset 0, does not store the temporary name in FileInf and sends no
	 * progress broadcasts. It returns 0 only when sendOkMsg succeeds, either because the server
	 * already has fileId or after a completed upload, and 1 in every other case.
	 */
	public int  UploadFileSendCrashLog(String str) {
		dataOver = false;
		sendstatus = true;
		try {
			for (int i = 0; i < fileSocketList.size(); i++) {
				fileSocketList.get(i).close();
			}
			fileSocketList.clear();
		} catch (UnknownHostException e1) {
			Log.e(TAG, "new FileSend Socket Exceptione1 ");
			return 1;
		} catch (IOException e1) {
			Log.e(TAG, "new FileSend Socket Exceptione2 ");
			return 1;
		}
		
		File file = new File(str);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			Log.e(TAG, "UploadFileSendCrashLog FileNotFoundException e1 ");
			return 1;
		}
		// Starting at 0 makes the first skip return 0, so the retry loop below does not run.
		filesendpos = 0;
		long retry = 0;
		try {
			long skippos = in.skip(filesendpos);
			while (filesendpos != skippos && retry < 3) {
				skippos = in.skip(filesendpos);
				Log.e(TAG, "文件跳到指定位置错误！retry=" + retry);
				in = new FileInputStream(file);
				retry++;
			}
			if (retry >= 3) {
				return 1;
			}
		} catch (IOException e1) {
			Log.e(TAG, "UploadFileSendCrashLog skip exception e");
			e1.printStackTrace();
			return 1;
		}
		int filesendcount = 0;
		byte b[] = new byte[ApplicationApp.fileblockSize];
		BufferedReader reader = null;
		String result = "+success";
		Socket socket = null;
		OutputStream outStream = null;
		int len = 0;
		boolean dataover = false;
		try {
			socket = new Socket(ApplicationApp.ipAdd,
					ApplicationApp.port);
			outStream = socket.getOutputStream();
			reader = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			Log.e(TAG, "UploadFileSendCrashLog UnknownHostException 1");
			return 1;
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e(TAG, "UploadFileSendCrashLog IOException 2");
			return 1;
		}
		try { // 检查文件是否存在并断点传输
			JSONArray fileExitA = new JSONArray();
			fileExitA.put("checkfileexists");
			fileExitA.put(fileId);
			outStream.write((fileExitA.toString() + "\r\n").getBytes());
			result = reader.readLine();
			if (result != null && result.startsWith("+")) {
				// The server already has the file, so the upload is skipped and the result of
				// posting the message is returned.
				filesendpos = (int) file.length();
				int ret = sendOkMsg() ? 0 : 1;
				FileDispose.closeQuietly(reader, in, socket);
				return ret;
			}
		} catch (Exception e) { 
			returnaction();
			FileDispose.closeQuietly(reader, in, socket);
			return 1;
		}
		byte datab[] = null;

		try { // 获取临时文件名
			if(tempName == null || tempName.isEmpty()) {
				JSONArray zeroArray = new JSONArray();
				zeroArray.put("adduploadfile");// 向服务器申请临时文件名
				outStream.write((zeroArray.toString()+"\r\n").getBytes());
				result = reader.readLine();
				if (result != null && result.startsWith("+")) {
					// The name stays on the object only, so another call on this object reuses it
					// but a new object requests a fresh one.
					tempName = result.substring(1, result.length());
				} else {
					FileDispose.closeQuietly(reader, in, socket);
					return 1;
				}
			}
			result = "+success";
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "UploadFileSendCrashLog adduploadfile file  exception e");
			FileDispose.closeQuietly(reader, in, socket);
			return 1;
		}

		forbegin: while (true) {
			if (sendstatus == false) {
				break forbegin;
			}
			if (dataover) {
				break forbegin;
			}
			if (filesendcount > 3) {
				Log.e(TAG, "filesendcount>3 break oooo ");
				break;
			}
			if (result.startsWith("+")) {
				result = "";
				try {
					len = in.read(b);
					if (len == -1) {
						Log.i(TAG, "数据读取OVER dataOver=true");
						JSONArray fileComplete = new JSONArray();
						fileComplete.put("uploadcompleted");
						fileComplete.put(tempName);
						String filetype = "";
						int postemp = fileId.lastIndexOf(".");
						String filename = "";
						if(postemp == -1) {
							filename = fileId;
						} else {
							filename = fileId.substring(0, postemp);
							filetype = fileId.substring(postemp+1, fileId.length());
						}
						fileComplete.put(filename);
						fileComplete.put(filetype);
						fileComplete.put(file.length());
						try {
							outStream.write(
									(fileComplete.toString() + "\r\n").getBytes());
							result = reader.readLine();
							if(result != null && result.startsWith("+"+fileId)) {
								if(sendOkMsg()) {
									return 0;
								}
								break forbegin;
							} else if(result.startsWith("-")) {
								filesendpos = 0;
								break forbegin;
							} else if(result.equals("0")) {
								return 1;
							}
						} catch (Exception e) {
							Log.e(TAG, "UploadFileSendCrashLog send outStream.write((fileComplete.toString()).getBytes());");
						}
						dataover = true;
					}
					datab = b;
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "socket read over  IOException 1");
				}
				if(len < ApplicationApp.fileblockSize) {
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write(b,0,len);
						datab = baos.toByteArray();
					} catch (Exception e2) {
						e2.printStackTrace();
						break forbegin;	
					}
				}
			}
			try {
				outStream.write(("uploadfile "
						+ tempName + " " + (filesendpos) + " " + datab.length + "\r\n")
						.getBytes());
				result = reader.readLine();
				if (result.startsWith("+")) {
					outStream.write(datab);
					result = reader.readLine();
					if (result.startsWith("+") == false) { 
						filesendcount++;
						continue forbegin;
					}
					filesendcount = 0;
					filesendpos += len;
				} else {
					filesendcount++;
					continue forbegin;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				filesendcount++;
				Log.e(TAG,
						"UploadFileSendCrashLog socket reader.readLine();  UnknownHostException 1");
				try {
					reader.close();
					outStream.close();
					socket.close();
					socket = null;
					socket = new Socket(ApplicationApp.ipAdd,
							ApplicationApp.port);
					outStream = socket.getOutputStream();
					reader = new BufferedReader(new InputStreamReader(
							socket.getInputStream()));
					continue forbegin;
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
					Log.e(TAG, "UploadFileSendCrashLog UnknownHostException 1");
					continue forbegin;
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.e(TAG, "UploadFileSendCrashLog IOException 3");
					continue forbegin;
				} 
			}  catch (IOException e) {
				e.printStackTrace();
				filesendcount++;
				Log.e(TAG,
						"UploadFileSendCrashLog socket reader.readLine();  IOException 1");
				try {
					reader.close();
					outStream.close();
					socket.close();
					socket = null;
					socket = new Socket(ApplicationApp.ipAdd,
							ApplicationApp.port);
					outStream = socket.getOutputStream();
					reader = new BufferedReader(new InputStreamReader(
							socket.getInputStream()));
					continue forbegin;
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
					Log.e(TAG, "UploadFileSendCrashLog UnknownHostException 1");
					continue forbegin;
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.e(TAG, "UploadFileSendCrashLog IOException 4");
					continue forbegin;
				} catch (Exception ee) {
					Log.e(TAG, "UploadFileSendCrashLog exception ee e ");
					continue forbegin;
				}
			}
		}

		try {
			outStream.close();
			reader.close();
			in.close();
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,
					"UploadFile2Send FileInputStream in.close() exception e");
		}
		// Reaching this point means no message was posted, so 1 is returned.
		return 1;
	}

	/**
	 * Progress broadcast carrying the message id, group, position, fileId, the given code as
	 * MSG_TYPE and the byte offset. The parameter msgtype hides the field of the same name here.
	 * Any exception, for instance from a null group, is logged and dropped.
	 */
	private void sendBoardCast(int sendpos, int msgtype) {
		// 通知消息页面更新 下载进度
		try {
			Intent intent1 = new Intent();
			intent1.setAction("com.elbefen.medicalcenter.filemsg");
			intent1.putExtra("action", "updatedata");
			intent1.putExtra("id", msgid);
			intent1.putExtra("sendgroup", sendGruop.toString());
			intent1.putExtra("position", position);
			intent1.putExtra("fileid", fileId);
			intent1.putExtra("MSG_TYPE", msgtype);
			intent1.putExtra("filepos", sendpos);
			Log.d(TAG, "发送广播 updatedate----> filepos=" + sendpos);
			context.sendBroadcast(intent1);
		} catch (Exception e) {
			Log.e(TAG, "FileSendSContent sendBoardCast JSONException e");

		}
	}

	/**
	 * Generic "update" broadcast carrying only the group. It is not wrapped in a try block.
	 */
	private void sendUpdateBoardCast() {
		Intent intent = new Intent();
		intent.setAction("com.elbefen.medicalcenter.filemsg");
		intent.putExtra("action", "update");
		intent.putExtra("sendgroup", sendGruop.toString());
		context.sendBroadcast(intent);
	}
	
	/**
	 * Status broadcast whose action is the given type string, such as "fileexist_get",
	 * "fileerror", "fileexist_send" or "filesend_retry".
	 */
	private void sendTypeBoardCast(String type) {
		// 通知消息页面文件状态变化
				Intent intent1 = new Intent();
				intent1.setAction("com.elbefen.medicalcenter.filemsg");
				intent1.putExtra("action", type);
				intent1.putExtra("id", msgid);
				intent1.putExtra("sendgroup", sendGruop.toString());
				context.sendBroadcast(intent1);
	}

	/**
	 * Posts the file message to sendAddress. Every field of the "send" command is URL-encoded as
	 * UTF-8 inside a JSON array, and the command is sent through ElbefenSocket.mySocket. A
	 * non-empty result from CheckData.CheckStrReturn counts as success. On success the FileInf row
	 * is removed, the server id and time are read from the reply, a success broadcast is sent and
	 * the MsgList row is updated. Any exception clears sendstatus and returns false.
	 */
	public boolean sendOkMsg() {
		try {
			JSONObject headerjsono = new JSONObject();
			try {
				headerjsono.put("Content-Transfer-Encoding","MMS");
				headerjsono.put("alarm-level", ApplicationApp.alarm_level);
			} catch (JSONException e1) {
				Log.e(TAG, "send json content add exception");
				e1.printStackTrace();
				return false;
			}
			try {
				JSONArray sendJson = new JSONArray();
				sendJson.put("send");
				sendJson.put(URLEncoder.encode(ApplicationApp.selfId + "",
						"UTF-8"));
				sendJson.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
				sendJson.put(URLEncoder.encode(sendAddress.toString(), "UTF-8"));
				sendJson.put(URLEncoder.encode(headerjsono.toString(), "UTF-8"));
				JSONArray jsonArray = new JSONArray();
				JSONObject jObject = new JSONObject();
				jObject.put("type", msgtype);
				jObject.put("content", msf);
				jObject.put("encode", "");
				jsonArray.put(jObject);
				sendJson.put(URLEncoder.encode(jsonArray.toString(), "UTF-8"));
				String result = ElbefenSocket.mySocket(
						ApplicationApp.ipAdd, ApplicationApp.port,
						sendJson.toString(), 90000);
				String dataStr = CheckData.CheckStrReturn(result, context);
				if (dataStr != null && dataStr.length() > 0) {
					// Without a context, success is returned before any database change or
					// broadcast.
					if(context == null) {
						return true;
					}
					ApplicationApp.mamsDB.execSQL("delete from FileInf where username="
							+ sqlQuote(ApplicationApp.accountName)
							+ " and id="
							+ msgid);
					JSONObject mlotherJsonObject = new JSONObject();
					long midt = 0,stime = 0;
					mlotherJsonObject.put("alarm-level", ApplicationApp.alarm_level);
					try {
						// The reply after its first character is parsed as a JSON array. For a
						// reply of +[987,12], smid becomes 987 and stime becomes 12000. A missing
						// element only logs, leaving 0.
						JSONArray sArray = new JSONArray(
								result.substring(1));
						try {
							midt = sArray.getLong(0);
							mlotherJsonObject.put("smid", midt);
						} catch (Exception e) {
							Log.e(TAG,
									"MsgSendPage sendinf get server mid exception resut="
											+ result);
						}
						try {
							stime = sArray.getLong(1) * 1000;
						} catch (Exception e) {
							Log.e(TAG,
									"MsgSendPage sendinf get server time exception resut="
											+ result);
						}
					} catch (Exception e) {
						Log.e(TAG,
								"MsgSendPage sendinf get server mid exception resut="
										+ result);
					}
					Intent intent = new Intent();
					intent.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
					intent.putExtra("sendgroup", sendGruop.toString());
					intent.putExtra("action", "send");
					intent.putExtra("position", position);
					intent.putExtra("sendtype", "success");
					intent.putExtra("msgid", msgid);
					intent.putExtra("time", stime);
					context.sendBroadcast(intent);
					// When no server time was obtained, the existing time column is kept and only
					// sendtype and other are updated.
					if (stime == 0) {
						ApplicationApp.mamsDB.execSQL("update MsgList set sendtype=5 , other="
								+ sqlQuote(mlotherJsonObject.toString())
								+ " where username="
								+ sqlQuote(ApplicationApp.accountName)
								+ " and id="
								+ msgid);
					} else {
						ApplicationApp.mamsDB.execSQL("update MsgList set sendtype=5 ,time="
								+ stime
								+ " , other="
								+ sqlQuote(mlotherJsonObject.toString())
								+ " where username="
								+ sqlQuote(ApplicationApp.accountName)
								+ " and id="
								+ msgid);
					}
					return true;
				} else {
					return false;
				}
			} catch (Exception e1) {
				Log.e(TAG, "FileSendSContent sendOkMsg Exception e 1");
				sendstatus = false;
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "FileSendSContent sendOkMsg Exception e 2");
			sendstatus = false;
			return false;
		}
	}

	/**
	 * Clears sendstatus, closes every socket in fileSocketList and broadcasts an update. The
	 * worker threads' own sockets are local to them and are closed when their loops see the
	 * cleared status.
	 */
	public void stopSendData() {
		sendstatus = false;
		try {
			for (int i = 0; i < fileSocketList.size(); i++) {
				fileSocketList.get(i).close();
			}
			fileSocketList.clear();
		} catch (UnknownHostException e1) {
			Log.e(TAG, "new FileSend Socket Exceptione1 ");
		} catch (IOException e1) {
			Log.e(TAG, "new FileSend Socket Exceptione2 ");
		}
		sendUpdateBoardCast();
	}

	public String getFileId() {
		return fileId;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * The new value appears in broadcasts sent after this call, including those from running
	 * threads.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Transfers read fileId again for each query and request, so changing it while one runs
	 * changes what later steps address.
	 */
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public long getMsgid() {
		return msgid;
	}

	public void setMsgid(long msgid) {
		this.msgid = msgid;
	}
}
