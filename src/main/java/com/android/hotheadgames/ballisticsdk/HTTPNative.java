package com.android.hotheadgames.ballisticsdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HTTPNative
{
	static public native void onComplete(long request, boolean error, int responseCode);
	static public native boolean onData(long request, byte[] data, int length);
	static public native void onHeader(long request, byte[] data, int length);
	
	static public void issueRequest(final long request, final String url, final String uri, final String method, final byte[] body, final Integer[] bodyBoundaries, final String[] bodyBoundaryNames, final String[] headers)
	{
		Runnable run = new Runnable()
		{
			@Override
			public void run()
			{
				boolean error = false;
				int responseCode = 0;
				URL urlObj;
				HttpURLConnection urlConn = null;
				InputStream responseStream = null;
				OutputStream outputStream = null;
				
				try
				{
					//  Create the connection object
					Log.d("NativeHTTP", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CONNECTING TO [" + url + "] [" + uri + "]");
					// url and uri are joined with exactly one slash.
					urlObj = new URL(url + "/" + uri);
					urlConn = (HttpURLConnection) urlObj.openConnection();
					
					//  Setup the connection params
					urlConn.setDoInput(true);
					// 300000 ms is five minutes for both the read and connect timeouts.
					urlConn.setReadTimeout(300000);
					urlConn.setConnectTimeout(300000);
					urlConn.setUseCaches(false);
					
					//  Set the connection headers
					for (String currHeader : headers)
					{
						int location = currHeader.indexOf(":");
						// Lines that have no colon or begin with one are skipped.
						if (location > 0)
						{
							String headerName = currHeader.substring(0, location);
							// Values are expected as "Name: value" with one space after the colon,
							// so the value starts two characters past it.
							String headerData = currHeader.substring(location + 2);
							
							urlConn.setRequestProperty(headerName, headerData);
						}
					}
					
					//  If there is content to send then send it
					if (method.equals("POST") || method.equals("PUT"))
					{
						//  Are we outputting binary data
						if (method.equals("PUT"))
						{
							//  Add the PUT method to the request
							urlConn.setRequestMethod("PUT");
							urlConn.setDoOutput(true);
							outputStream = urlConn.getOutputStream();
							outputStream.write(body);
						}
						
						//  Are we uploading files
						else
						{
							// Output must be enabled before getOutputStream can be called for a
							// POST body.
							urlConn.setDoOutput(true);
							
							//  Does the data have boundary values for files
							if (bodyBoundaries.length > 0)
							{
			                    String boundary = "*H*O*T*H*E*A*D*";
			                    String attachmentName = "file";
			                    String crlf = "\r\n";
			                    String twoHyphens = "--";
		                        String contentType;
		                        int bodyOffset = 0;
		                        int bodyLength = 0;
								
		                        //  Create the stream to write the output data to
								urlConn.setRequestMethod("POST");
								// Request properties must be set before getOutputStream, which
								// opens the connection.
								urlConn.setRequestProperty("Connection", "Keep-Alive");
								urlConn.setRequestProperty("Cache-Control", "no-cache");
								urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
								outputStream = urlConn.getOutputStream();
								
								//  Get the data stream to write the output to
								DataOutputStream postOutputStream = new DataOutputStream(outputStream);
								
								//  Write each file to the output stream
								for (int i = 0; i < bodyBoundaries.length ; i++)
								{
									//  Cache the data file name
									String fullFilePath = bodyBoundaryNames[i];
									
									//  Get the position where the file data ends within the
									//  body data
									bodyLength = i + 1 < bodyBoundaries.length ? bodyBoundaries[i + 1] : body.length;
									
									//  Calculate the length of the current file's data
									bodyLength = bodyLength - bodyOffset;
									
									//  Try and get the content type of the file
									contentType = URLConnection.guessContentTypeFromName(fullFilePath);
									
									//  Write the form start string
									postOutputStream.writeBytes(twoHyphens + boundary + crlf);
									
									//  Write the form strings needed by the server
									postOutputStream.writeBytes("Content-Disposition: " + "form-data;" + "name=" + "\"" + attachmentName + "\";" + "filename=" + "\"" + fullFilePath + "\"" + crlf);
									postOutputStream.writeBytes("Content-Type: " + contentType + crlf);
									postOutputStream.writeBytes("Content-Transfer-Encoding: " + "binary" + crlf);
									postOutputStream.writeBytes(crlf);
									
									//  Write the data start to the output stream
									postOutputStream.write(body, bodyOffset, bodyLength);
									postOutputStream.writeBytes(crlf);
									
									//  Update the data offset to the start of the new file data
									bodyOffset = bodyOffset + bodyLength;
								}
								
								// The closing delimiter is the boundary followed by a trailing
								// "--".
								postOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
								postOutputStream.flush();
								// Closing the DataOutputStream also closes outputStream.
								postOutputStream.close();
							}
							
							//  No file to upload
							else
							{
								outputStream = urlConn.getOutputStream();
								outputStream.write(body);
							}
						}
					}
					
					//  Initiate the connection
					urlConn.connect();
					responseCode = urlConn.getResponseCode();
					
					//  Are redirecting needed?
					if (method.equals("GET") && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM))
					{
						//  Grab the new location and open a new connection to it
						String newUrl = urlConn.getHeaderField("Location");
						urlConn.disconnect();
						urlObj = new URL(newUrl);
						urlConn = (HttpURLConnection) urlObj.openConnection();
						responseCode = urlConn.getResponseCode();
						
					}
					
					//  Get the response
					responseStream = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? urlConn.getErrorStream() : urlConn.getInputStream();
					String contentEncoding = urlConn.getContentEncoding();
					// Only an exact "gzip" encoding is unwrapped; any other encoding is passed
					// through as raw bytes.
					if ((contentEncoding != null) && contentEncoding.equals("gzip"))
						responseStream = new GZIPInputStream(new BufferedInputStream(responseStream));
					
					//  Get the headers and report them to the Native API
					Map<String, List<String>> map = urlConn.getHeaderFields();
					for (Map.Entry<String, List<String>> entry : map.entrySet())
					{
						//  Retrieve the header
						String header = entry.getKey();
						
						//  If there is no header key then skip the header
						if ((header == null) || (header.length() == 0))
							continue;
						
						//  Format the header
						header = String.format("%s: %s", header, TextUtils.join(", ", entry.getValue()));
						System.out.println(header);
						
						//  Send the header to the C library
						byte[] headerData = header.getBytes();
						HTTPNative.onHeader(request, headerData, headerData.length);
					}
					
					//  Setup and read the response data in chunks
					byte[] responseData = new byte[8192];
					int numBytesRead;
					while ((numBytesRead = responseStream.read(responseData)) > 0)
					{
						//  Pass the retrieved data to the C library
						if (!HTTPNative.onData(request, responseData, numBytesRead))
						{
							//  Close the connection when canceled
							urlConn.disconnect();
							if (responseStream != null)
								responseStream.close();
							if (outputStream != null)
								outputStream.close();
							
							//  Stop without reporting completion
							return;
						}
					}
				}
				
				//  Unable to create a connection to the URL string
				catch (MalformedURLException e)
				{
					responseCode = 0;
					Log.e("NativeHTTP", "***ERROR: Malformed URL sent to HTTPSendJSONRequest  :  " + url + "\n" + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
					e.printStackTrace();
				}
				
				//  Connection with the server has timed out
				catch (SocketTimeoutException e)
				{
					Log.e("NativeHTTP", "HTTPSendJSONRequest ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
					e.printStackTrace();
					// A timeout is reported as 703 with error true. A malformed URL reports 0
					// with error false, and any other exception reports true with whatever code
					// was already read. Normal completion reports false.
					responseCode = 703;
					error = true;
				}
				
				//  Handle IO errors
				catch (Exception e)
				{
					Log.e("NativeHTTP", "HTTPSendJSONRequest ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
					e.printStackTrace();
					error = true;
				}
				
				//  Ensure the connection is closed for future requests
				finally
				{
					try
					{
						if (urlConn != null) urlConn.disconnect();
						if (responseStream != null) responseStream.close();
						if (outputStream != null) outputStream.close();
					}
					catch (Exception e)
					{
						Log.e("NativeHTTP", "Connection Close ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
						e.printStackTrace();
						error = true;
					}
				}
				
				//  Report the result of the connection
				Log.d("NativeHTTP", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RESULTS: " + error + ", " + responseCode);
				HTTPNative.onComplete(request, error, responseCode);
			}
		};
		
		// Each request runs on its own thread, so all native callbacks arrive on that thread
		// rather than on the caller's.
		new Thread(run).start();
	}
}
