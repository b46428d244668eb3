/*
 * Splits a character stream into lines: readLine appends chunks to a pending string until it holds
 * a newline, then returns the first line without its CR and trailing spaces and keeps the rest for
 * the next call.
 */
package com.melrodex.irc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SockBuf {
	/**
	 * One spare char: reads fill at most 8192.
	 */
	private char[] buf		= new char[8193];
	private String read		= "";
	private int    bytesRead= 0;
	private InputStreamReader iStream; // keeps a character split across two reads
	int inbytes;
	
	public SockBuf(InputStream i) {
		iStream = new InputStreamReader(i);
	}
	
	public int getBytesRead() {
		return this.bytesRead;
	}
	
	public String readLine() throws IOException {
		String ret;
		do {
			if (read.indexOf('\n') == -1) {
				try {
					inbytes = iStream.read(buf, 0, 8192);
				} finally {
					bytesRead = 0;
				}
				// End of stream returns null and sets bytesRead to -1; a zero-length read just
				// loops.
				if (inbytes == -1) {
					bytesRead = -1;
					return null;
				} else if (inbytes != 0) {
					read = read.concat(new String(buf, 0, inbytes));
				}
			} else {
				ret = read.substring (0, read.indexOf('\n'));
				
				if(ret.length() > 0 && ret.charAt(ret.length()-1) == '\r')
					ret = ret.substring(0, ret.length()-1);
				
				// Trailing spaces are dropped unless the space follows ':', so "PING x  " becomes
				// "PING x" but "a : " keeps its final space.
				while(ret.length() > 1 &&
						ret.charAt(ret.length()-1) == ' ' &&
						ret.charAt(ret.length()-2) != ':') {
					ret = ret.substring(0, ret.length()-1);
				}
				
				// Counts characters of the returned line, not bytes.
				bytesRead = ret.length();
				
				if (read.indexOf('\n') + 1 == read.length()) {
					read = "";
				} else {
					read = read.substring(read.indexOf('\n') + 1);
				}
				
				return ret;
			}
		} while (true);
	}
}
