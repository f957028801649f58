/*
 * Sends one text command, ended by CRLF, over TCP and returns the reply. The first variant
 * connects fresh and reads one line. The second reuses a caller's socket and reads one line. The
 * third reads a "+" length header and then that many raw bytes. A socket opened inside a method is
 * always closed in finally through FileDispose.closeQuietly, while a caller's socket is left open
 * for reuse. Failures give "" from the string variants and null from the byte variant.
 */
package com.elbefen.mynciclib.helper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Scanner;

public class ElbefenSocket {

	/**
	 * The timeout bounds only the connect. readLine returns the reply without its line terminator,
	 * or null if the peer closes before sending a line.
	 */
	public static String mySocket(String ipAdd, int port , String parameter , int timeout ){
		
		String result = "";
		Socket sc = null;
		try {
			sc=new Socket();
			SocketAddress isa = new InetSocketAddress(ipAdd, port);
			sc.connect(isa, timeout);
			PrintWriter outs = new PrintWriter(sc.getOutputStream());
			outs.print(parameter + "\r\n");
			// 输出发送的内容
			outs.flush();
			BufferedReader ins = new BufferedReader(new InputStreamReader(sc.getInputStream()));
			result = ins.readLine();
			sc.close();
		} catch (SocketTimeoutException e) {
		    e.printStackTrace();
		    result = "";
		} catch (Exception exception) {
			exception.printStackTrace();
			result = "";
		} finally {
			FileDispose.closeQuietly(sc);
		}
		return result;
	}
	
	public static String mySocket(String ipAdd, int port , Socket getsc , String parameter , int timeout ){
		String result = "";
		Socket sc = getsc;
		try {
			// A new connection is made when the caller passes null or an unconnected socket, so
			// the same call works with or without a pooled socket.
			if(sc == null || !sc.isConnected()){
				sc=new Socket();
				SocketAddress isa = new InetSocketAddress(ipAdd, port);
				sc.connect(isa, timeout);
			}
			PrintWriter outs = new PrintWriter(sc.getOutputStream());
			outs.print(parameter + "\r\n");
			// 输出发送的内容
			outs.flush();
			BufferedReader ins = new BufferedReader(new InputStreamReader(sc.getInputStream()));
			result = ins.readLine();
			// A null reply means end of stream, so the socket is closed even if the caller
			// supplied it.
			if(result == null){
				if(sc != null)
				sc.close();
			}
		} catch (SocketTimeoutException e) {
		    e.printStackTrace();
		    result = "";
		} catch (Exception exception) {
			exception.printStackTrace();
			result = "";
		} finally {
			// Only a socket created in this call is closed here.
			if(sc != getsc)
				FileDispose.closeQuietly(sc);
		}
		return result;
	}
	
	/**
	 * 读取一行头部（以"+"开头，后跟数据长度），再按该长度读取数据
	 */
	public static byte[] GZIPReadLineSocket(String ipAdd, int port, Socket getsc, String parameter, int timeout) {
		byte[] result = null;
		Socket sc = getsc;
		try {
			int readsize=0;
			byte[] bytetemp = new byte[1];
			StringBuilder sbBuilder =  new StringBuilder(); 
			int returnCountsize=0;
			if(sc == null || !sc.isConnected()){
				sc=new Socket();
				SocketAddress isa = new InetSocketAddress(ipAdd, port);
				sc.connect(isa, timeout);
			}
			PrintWriter outs = new PrintWriter(sc.getOutputStream());

			outs.print(parameter + "\r\n");
			outs.flush();
			InputStream ins = sc.getInputStream();
			// Reads the header one byte at a time up to the first newline, giving up once more
			// than 100 characters have been collected.
			do{
				ins.read(bytetemp);
				sbBuilder.append(new String(bytetemp));
				if(bytetemp[0]=='\n'){
					if(sbBuilder.toString().startsWith("+")){
						// The header needs whitespace after "+": "+ 1024\r\n" gives the tokens "+"
						// and 1024. "+1024" makes nextInt throw, and the method returns null.
						Scanner sc2 = new Scanner(sbBuilder.toString());
				        @SuppressWarnings("unused")
						String read = sc2.next();
				        readsize = sc2.nextInt();
				        result=new byte[readsize];
						// A read may return fewer bytes than asked, so the loop keeps filling from
						// returnCountsize. End of stream before readsize bytes gives null.
						while(returnCountsize < readsize)
						{
							int numread = ins.read(result,returnCountsize,(readsize-returnCountsize));
							if(numread < 0){
								result = null;
								break;
							}
							returnCountsize += numread;
						}
					}
					// Any newline ends the scan; a line not starting with "+" leaves result null.
					break;
				}
			}while(sbBuilder.length() <= 100);
		} catch (Exception exception) {
			exception.printStackTrace();
			result = null;
		} finally {
			if(sc != getsc)
				FileDispose.closeQuietly(sc);
		}
        
		return result;
	}
}
