/*
 * Serves image files over the loopback server: request lines are read up to the first GET, its
 * path goes to the subclass's getFile, and the file is sent with a JPEG content type. A 404 is
 * returned when getFile gives null or no GET line arrives.
 */
package com.evsanor.pressreader.android.core.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public abstract class  HttpLocalWebServerImages extends HttpLocalWebServerBase{

	@Override
	protected void handleRequest(Socket socket) {
		BufferedReader in = null;
		PrintWriter out = null;

		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			String line;
			File data = null;
			// read HTTP request
			while ((line = in.readLine()) != null) {
				// check GET Request
				if (line.startsWith("GET ")) {
					// The path lies between "GET " and the last space, e.g. "GET
					// /localeImages/a.jpg HTTP/1.1" passes "/localeImages/a.jpg"; with no version
					// part the rest of the line is used.
					int istart = line.lastIndexOf(" ");
					if (istart > 4)
						data = getFile(line.substring(4, istart).trim());
					else
						data = getFile(line.substring(4));

					break;
				}				
			}

			// check not null
			if (data == null) {			
				out.write("HTTP/1.1 404\n\n");
				out.flush();
			}
			else {
				// header
								
				out.write("HTTP/1.1 200 OK\n");
				out.write("Content-Type: image/jpeg\n");
				out.write("Cache-Control: public, no-transform\n");	 
				out.write("Content-Length: " + data.length() + "\n");
				out.write("\n");
				// Headers are flushed through the writer before the body goes straight to the
				// socket stream, so they arrive first.
				out.flush();
				

				// binary data
				byte[] buff = new byte[1024 * 10];

				DataInputStream binaryInput = new DataInputStream(new FileInputStream(data));
				try {
				
					int numBytes;
					while((numBytes = binaryInput.read(buff)) > 0)			
						socket.getOutputStream().write(buff, 0, numBytes);
				}
				finally {					
					FileUtil.closeStream(binaryInput);
				}
								
				socket.getOutputStream().flush();		
			
				out.write("\n");
			}

		} catch (Throwable e) {	
			e.printStackTrace();			
			// Rethrown after printing; the base server's loop swallows it and still closes the
			// socket.
			throw new RuntimeException(e); 
		} finally {
			FileUtil.closeStream(in);
			FileUtil.closeStream(out);
		}
	}
	
	public String getBaseUrl(){
		// Meaningful only after start has bound a port.
		return "http://localhost:" + mPort + "/localeImages";
	}

	 protected abstract File getFile(String imageName);
}
