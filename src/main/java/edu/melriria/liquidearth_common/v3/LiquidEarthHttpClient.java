package edu.melriria.liquidearth_common.v3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client whose get() and post() return a Bitmap for PNG or GIF responses, a String for JSON,
 * text, HTML or XML responses, and null for any other content type.
 */
public class LiquidEarthHttpClient extends DefaultHttpClient {

	// Internal Resources
	private String sessionId;
	static Map<FileType, List<String>> types;
	private static final int IO_BUFFER_SIZE = 4096;

	public LiquidEarthHttpClient() {
		super();
		HttpParams params = super.getParams();
		
		// set user agent
		params.setParameter(
			CoreProtocolPNames.USER_AGENT,
			System.getProperty("http.agent") + " LiquidEarth-2.0"
		);

		// set default status values
		sessionId = null;

		// mapping for returned http header values
		types = new HashMap<FileType, List<String>>() {{
			put(FileType.PNG, Arrays.asList("image/png"));
			put(FileType.GIF, Arrays.asList("image/gif"));
			put(FileType.JSON, Arrays.asList("application/json"));
			put(FileType.TXT, Arrays.asList("text/plain"));
			put(FileType.HTML, Arrays.asList("text/html"));
			put(FileType.XML, Arrays.asList("text/xml"));
		}};
	}

	// returns the current session id
	public String getSessionID() {
		return getSessionId();
	}

	/**
	 * Never returns null. It returns an empty string until an image response has set the id.
	 */
	public String getSessionId() {
		return (sessionId != null ? sessionId : "");
	}

	// gets data returned from an HTTP URL request
	// returns a bitmap for picture types,
	// a string for everything else
	public Object get(String url) {
		Log.v("LiquidEarthHttpClient.get()", url);
		return internalRequest(url, null);
	}

	// posts data to a URL as form data (name value pairs)
	// returns a bitmap for picture types,
	// a string for everything else
	public Object post(String url, ArrayList<NameValuePair> params) {
		Log.v("LiquidEarthHttpClient.post()", url);
		return internalRequest(url, params);
	}

	// shares some code with get() & post()
	private Object internalRequest(String url, ArrayList<NameValuePair> params) throws LiquidEarthException {
		String msg = "";
		Exception exc = null;
		try {
			HttpResponse response = null;
			if (params == null) {
				// GET
				response = getResponse(new URL(url));
			} else {
				// POST
				response = postResponse(new URL(url), params);
			}

			if (response != null) {
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					return httpBody(response);
				} else {
					// Release the connection, so that the client can make the next request.
					EntityUtils.consumeQuietly(response.getEntity());
					msg = "Invalid response from server: " + status.toString();
				}
			}
		} catch (MalformedURLException muex) {
			exc = muex;
			msg = "Bad URL: \n" + Log.getStackTraceString(muex);
		}
		LiquidEarthUtils.err(exc, "LiquidEarthHttpClient.internalRequest()", msg);
		throw new LiquidEarthException("No internet connection");
	}

	// returns an object or null
	// gets called from internalRequest
	// will get called only if Http Status returns "OK" from server
	private Object httpBody(HttpResponse response) {
		String msg = "";
		Exception exc = null;
		Boolean err = false;
		HttpEntity entity = response.getEntity();
		try {
			BufferedInputStream in = new BufferedInputStream(entity.getContent());
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			Header[] headers = response.getAllHeaders();
			byte[] sBuffer = new byte[IO_BUFFER_SIZE];
			final FileType ft = getFileType(headers);

			try {
				// unknown content types yield null
				if (ft != null) {
					switch (ft) {
						case PNG:
						case GIF:
							return getImage(in, content);

						case JSON:
						case TXT:
						case HTML:
						case XML:
							try {
								int readBytes = 0;
								while ((readBytes = in.read(sBuffer)) != -1) {
									content.write(sBuffer, 0, readBytes);
								}
							} catch (IOException ioe) {
								err = true;
								exc = ioe;
								msg = "IO Error: InputSream.read(): \n" + Log.getStackTraceString(ioe);
							}
	
							if (!err) {
								// Bytes are decoded with the platform default charset.
								return new String(content.toByteArray());
							}
					}
				}
			} catch (LiquidEarthException leex) {
				exc = leex;
				msg = "error in switch: " + Log.getStackTraceString(leex);
			}
		} catch (IOException ioe) {
			exc = ioe;
			msg = "IO Error: HttpEntity.getContent(): \n" + Log.getStackTraceString(ioe);
		}
		LiquidEarthUtils.err(exc, "LiquidEarthHttpClient.httpBody()", msg);
		// An unread body holds the connection: release it for the next request.
		EntityUtils.consumeQuietly(entity);
		return null;
	}

	// returns a bitmap
	// gets called from httpBody
	// will get called only if the http header content type is an image type
	private Bitmap getImage(BufferedInputStream in, ByteArrayOutputStream content) throws LiquidEarthException {
		BufferedOutputStream out = new BufferedOutputStream(content, IO_BUFFER_SIZE);
		try {
			copy(in, out);
			// Flush so the bytes still in the buffered stream reach content before toByteArray
			// reads it.
			out.flush();

			final byte[] data = content.toByteArray();
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			final Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			if (in != null) {
				in.close();
			}
			// The session id is refreshed only here, so only image responses update it. If the
			// cookie is absent it becomes null.
			sessionId = getCookieValue("csrf_cookie");
			return image;
		} catch (IOException e) {
			throw new LiquidEarthException("Stream error in getImage()");
		} finally {
			closeStream(in);
			closeStream(out);
		}
	}

	// Gets the value of a cookie based on it's cookie name.  If the cookie name is not found then this function returns null
	private String getCookieValue(String name) {
		String result = null;
		for(Cookie c : super.getCookieStore().getCookies()){
			if (c.getName().equals(name))
			{
				result = c.getValue();
				break;
			}
		}
		return result;
	}

	// returns a HttpResponse object, or null on IO error
	private HttpResponse getResponse(URL url) {
		HttpGet request = new HttpGet(url.toString());
		HttpResponse response = null;
		try {
			response = execute(request);
		} catch(IOException e) {
			Log.w("LiquidEarthHttpClient", e.getLocalizedMessage());
		}
		return response;
	}

	// postResponse can handle url encoded post data only for now
	private HttpResponse postResponse(URL url, ArrayList<NameValuePair> params) {
		HttpPost request = new HttpPost(url.toString());
		HttpResponse response = null;
		try {
			// If encoding fails, the request is still sent without a form body.
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			Log.w("LiquidEarthHttpClient", e.getLocalizedMessage());
		}
		try {
			response = execute(request);
		} catch (IOException e) {
			Log.w("LiquidEarthHttpClient", e.getLocalizedMessage());
		}
		return response;
	}

	// returns FileType or null
	// gets called from getFileType()
	// get the enum type which our api thinks is giving us back
	private static FileType getFileTypeByValue(final String value) {
		// A null value, meaning no Content-Type header, maps to null. Parameters such as
		// "; charset=utf-8" are left out of the comparison.
		if (value != null) {
			for (Map.Entry<FileType, List<String>> entry : types.entrySet()) {
				for (final String mime : entry.getValue()) {
					if (value.split(";")[0].trim().equalsIgnoreCase(mime)) {
						return entry.getKey();
					}
				}
			}
		}
		return null;
	}

	// gets the file type based on the http headers and the enum type
	private FileType getFileType(Header[] headers) {
		String type = null;
		for (Header header : headers) {
			// Only the first Content-Type header is used, whatever the case of its name.
			if (header.getName().equalsIgnoreCase("Content-Type")) {
				type = header.getValue();
				Log.i("httpclient:: ", "header value: " + type);
				break;
			}
		}
		return getFileTypeByValue(type);
	}

	private static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e("LiquidEarthHttpClient", "Could not close stream", e);
			}
		}
	}

	// copy from input stream to output stream
	private static void copy(InputStream in, OutputStream out) throws IOException {
		/*
		 * An efficient implementation of copying data from an InputStream to an
		 * OutputStream. Bounded by the size of the buffer utilized to read the
		 * in stream.
		 */
		final byte[] b = new byte[IO_BUFFER_SIZE];
		// Each write is at most IO_BUFFER_SIZE bytes and the loop ends at end of stream (-1).
		// Neither stream is closed here.
		while (true) {
			int read = in.read(b);
			if (read == -1) {
				break;
			}
			out.write(b, 0, read);
		}
	}

	// Enum to identify file type
	private enum FileType {
		PNG, GIF, JSON, TXT, HTML, XML;
	}
}
