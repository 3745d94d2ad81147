/*
 * Loads comma-separated text from a cache, an HTTP(S) URL, an asset, a file or a stream, and
 * splits it into rows of cells. Every constructor resolves its source and hands the text to
 * makePlist, which stores the rows as a Vector of Vectors in the rows field. setRange can then
 * narrow the window of rows and columns, and getPlist turns that window into a Hashtable whose
 * "tabledata" entry is an array of Hashtables keyed by column letters. Link names are first looked
 * up in MANAGER.map. Constructors given data can send it as a form-encoded body wrapped in
 * post_params tags.
 */
package fentero.ANDROID;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CVSPROP
{
	/**
	 * Parsed rows, each a Vector of String cells in column order; null until makePlist runs, and
	 * getPlist returns null while it is.
	 */
	private Vector rows;
	public Hashtable getPlist() throws Exception
	{
		if(rows == null) {
			MANAGER.log("NO DATA FOUND");
			return null;
		}
		
		Vector vec = new Vector();
		Object rowList[] = rows.toArray();
		
		// With no end row set, the window runs to the last row; the value is stored in the field,
		// so later calls keep this end.
		if(endRow<0) {
			endRow = rowList.length;
		} 				

		// Rows are 1-based and row r reads rows.get(r - 1): startRow 2 and endRow 3 on five rows
		// give rows 2 and 3, and rows past the end are skipped by the check below.
		for(int row = startRow; row <= endRow;row++) {
			if(rowList.length>=row) {
				Vector cols = (Vector)rows.get(row - 1);
				Hashtable ptree1 = new Hashtable();
				char colKey[] = new char[1];
				for(int col = startColumn; col <= cols.size();col++) {
					if(cols.size()>=col) {
						// Column 1 gets key "A" and column 3 gets "C"; the key is one char, so
						// column 27 gets the char after 'Z'.
						colKey[0] = (char)('A' + (col-1));
						ptree1.put(new String(colKey), cols.get(col-1));
					}
				}
				vec.add(ptree1);
			}
		}
		
		
		// Result shape: {"tabledata": [ {"A": cell, "B": cell, ...}, ... ]}, one map per row in
		// the window.
		Hashtable ptree = new Hashtable();
		ptree.put("tabledata", vec.toArray());
		return ptree;
	}
	
	/**
	 * Defaults cover the whole table from column A and row 1; endRow -1 means through the last
	 * row.
	 */
	private int startColumn = 1;
	private int startRow = 1;
	private int endRow = -1;
	/**
	 * A cell range as in a sheet: the letter is the column and the number the row, so "B3:D5"
	 * gives startColumn 2, startRow 3, endRow 5. Without a ':' after the first char, or on a parse
	 * error, only a log line is written. Fields assigned before the failure keep their new values.
	 */
	public void setRange(String range) {
		if(range == null) return;
		try {
			int pos = -1;
			if( (pos = range.indexOf(":")) > 0 ) {
				String start = range.substring(0, pos);
				String end = range.substring(pos+1);
				startColumn = start.charAt(0) - 'A' + 1;
				startRow = Integer.parseInt(start.substring(1)); 
				// Only the digits after the end cell's first char are read; its column letter is
				// not used, so each row runs to its own last column.
				endRow = Integer.parseInt(end.substring(1));
			} else throw new Exception("Invalid range format.");
		} catch(Exception e) {
			MANAGER.log("SET RANGE ERROR " + e.toString());
		}
	}
	
	/**
	 * Splits text into rows on '\n' and cells on ',', honouring double quotes, and replaces rows
	 * with the result.
	 */
	public void makePlist(String result) throws Exception { 
		if(result == null) return;
		Vector vec = new Vector();
		Vector colVec = new Vector();
		
		int pos = 0;
		char buf[] = new char[512];
		// state is 1 inside quotes, where a comma is kept as text; a newline still ends the row.
		int state = 0;
		int colCount = 0;
		
		int dataSize = result.length();
		for(int i=0;i<dataSize;i++) {
			char c = result.charAt(i);
			if(c == ',' && state <= 0) {
				if(c == ',') {
					
					colVec.add(new String(buf, 0, pos));
					pos = 0;
					state = 0;
					colCount ++;
				}
			} else if(c == '\"') {
				
				// The opening quote is not stored, and text buffered before it stays in the field.
				// The closing quote ends the quoted text; the next comma or newline ends the field.
				if(state == 0) state ++;
				else {
					// Inside quotes a doubled quote stores one quote and skips the second: "a""b"
					// gives a"b.
					if(i + 1 < dataSize && result.charAt(i+1) == '\"') {
						if(pos >= buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
						buf[pos++] = c;
						i++;
					} else {
						state = 0;
					}
				}
			} else if(c == '\n') {
				// A newline closes the current cell and the row, so a row always holds at least
				// one cell.
				colVec.add(new String(buf, 0, pos));
				vec.add(colVec);
				colVec = new Vector();
				pos = 0;
				state = 0;
				colCount = 0;
			}else {
				// The buffer starts at 512 chars and doubles when full, so long cells are kept
				// whole.
				if(pos >= buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
				buf[pos++] = c;
			}
		}
		// "a," keeps [a] without an empty last cell. Text ending in a newline adds no empty row.
		if(pos > 0) colVec.add(new String(buf,0, pos));
		if(!colVec.isEmpty()) vec.add(colVec);
		MANAGER.log("plist " + vec);
		// The whole table is replaced; rows from an earlier call are not kept.
		rows = vec;
	}
	
	public CVSPROP(String LinkURL, Hashtable data, Hashtable binding) throws Exception {
		
		try {
			String url = (String)MANAGER.map.get(LinkURL);
			if(url != null) 
				LinkURL = url;
			if(data != null) {
				Enumeration enumer = data.keys();
				Vector vec = new Vector();
				while(enumer.hasMoreElements()) {
					String key = (String)enumer.nextElement();
					String value = (String)data.get(key);
					
					vec.add(key);
					if(value.indexOf("@") == 0 && binding != null) { 
						value = (String)binding.get(value.substring(1));
					}
					vec.add(value);
				}
				CvsProp(LinkURL, vec.toArray());
			} else CvsProp(LinkURL, null);
		} catch(Exception e) {
			throw new Exception(LinkURL + ":" + String.valueOf(data) + ":" + e.toString());
		} 
	}
	
	public CVSPROP(String LinkURL, Hashtable data, Bundle bundle) throws Exception {
		
		try {
			String url = (String)(  (MANAGER.map != null) ? MANAGER.map.get(LinkURL) : null );
			if(url != null) 
				LinkURL = url;
			if(data != null) {
				Enumeration enumer = data.keys();
				Vector vec = new Vector();
				while(enumer.hasMoreElements()) {
					String key = (String)enumer.nextElement();
					String value = (String)data.get(key);
					
					vec.add(key);
					if(value.indexOf("@") == 0) {
						value = bundle.getString(value.substring(1));
					}
					vec.add(value);
				}
				CvsProp(LinkURL, vec.toArray());
			} else CvsProp(LinkURL, null);
		} catch(Exception e) {
			throw new Exception(LinkURL + ":" + String.valueOf(data) + ":" + e.toString());
		} 
	}
	
	/**
	 * Values are sent as they are, with no '@' lookup; with null data the link is only fetched.
	 */
	public CVSPROP(String LinkURL, Hashtable data) throws Exception {
		if((MANAGER.map != null) && MANAGER.map.get(LinkURL) != null) 
			LinkURL = (String)MANAGER.map.get(LinkURL);
		
		if(data != null) {
			Enumeration enumer = data.keys();
			Vector vec = new Vector();
			while(enumer.hasMoreElements()) {
				String key = (String)enumer.nextElement();
				String value = (String)data.get(key);
				
				vec.add(key);
				vec.add(value);
			}
			CvsProp(LinkURL, vec.toArray());
		} else CvsProp(LinkURL);
	}
	
	
	public CVSPROP(String LinkURL, Object postData[] ) throws Exception {
		if((MANAGER.map != null) && MANAGER.map.get(LinkURL) != null) 
			LinkURL = (String)MANAGER.map.get(LinkURL);
		// A post is made only when there is data and the link contains "http"; otherwise the link
		// is fetched.
		if(postData == null || LinkURL.indexOf("http") < 0) CvsProp(LinkURL);
		else CvsProp(LinkURL, postData);
	}
		
	
	/**
	 * With a '?' after the first char, the part up to '?' and each name stay as they are and only
	 * values are encoded, as EUC-KR: "p?a=1&b=2" gives "p?a=" + enc("1") + "&b=" + enc("2"). A
	 * segment after '&' with no '=' is dropped. Otherwise the whole string is UTF-8 encoded.
	 */
	public String urlEncode(String seq) throws Exception {
		String buff = new String();
		String data = null;
		int pos = seq.indexOf("?");
		if(pos>0) {
			data = seq.substring(0, pos+1);
			buff = seq.substring(pos+1,seq.length());
			
			int idx = buff.indexOf( "=" );
			while(idx >= 0) {
				data = data + buff.substring(0, idx+1);
				buff = buff.substring(idx+1,buff.length());
				
				idx = buff.indexOf("&");
				if(idx >= 0) {
					data = data + URLEncoder.encode( buff.substring(0, idx), "euckr" );
					data = data + "&";
					
					buff = buff.substring(idx+1,buff.length());
					idx = buff.indexOf( "=" );
				} else {
					data = data + URLEncoder.encode( buff, "euckr" );
					buff = "";
					idx = -1;
				}
			}
		} else data = URLEncoder.encode( seq ,"utf-8");
		return data;
	}
	public void CvsProp(String url, Object postData[]) throws Exception {
		if(postData != null && url.indexOf("http") >= 0) {
			
			InputStream in;
			
			URL u = null;
			HttpURLConnection conn = null;
			
			// The post goes to the address MANAGER.getNewPath gives for the link.
			String fullUrl = MANAGER.getNewPath(url);
			String data = "<post_params>";
			int size = (postData == null) ? 0 : postData.length;
			// Entries are read in pairs; a null value is set to "" in the caller's array itself.
			// Keys and values have no '?', so urlEncode encodes them as UTF-8.
			for(int i=0;i<size;i+=2) {
				if(postData[i+1] == null) postData[i+1] = "";
				
				data += urlEncode((String)postData[i]) + "=" + urlEncode((String)postData[i+1]) + "&";										
			}
					
					
					// For {"a", "1"} the body is "<post_params>a=1&X=T</post_params>".
					String request = data + "X=T</post_params>";
					StringBuffer strBuf = new StringBuffer();
					String line = new String();
					u = new URL(fullUrl);
					conn = (HttpURLConnection)u.openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "text/xml");
					OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
					out.write(request);
					out.flush();
					in = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					while( (line = reader.readLine()) != null ) {
						// readLine drops line breaks; each row gets its separator back.
						strBuf.append(line).append('\n');
					}
					reader.close();
					
					makePlist(strBuf.toString());

		} else CvsProp(url);
	}
	
	public CVSPROP(String LinkURL, boolean delay) throws Exception {
		CvsProp(LinkURL, delay);
	}
	public CVSPROP(String LinkURL) throws Exception {
		CvsProp(LinkURL);
	}
	
	/**
	 * A link with no flag is resolved with delayed set to true.
	 */
	public void CvsProp(String LinkURL) throws Exception {
		CvsProp(LinkURL, true);
	}
	/**
	 * Tries MANAGER.dbAdapter.getCachedXml for the link, then an http(s) URL from
	 * MANAGER.resolveNewPath, then an asset, a file and MANAGER.dbAdapter.getCachedXml for the
	 * path. If MANAGER.markLoaded rejects the link or nothing is found, it returns with rows left
	 * null.
	 */
	public void CvsProp(String LinkURL, boolean delayed) throws Exception { 
		
		try {
		
			String data = MANAGER.dbAdapter.getCachedXml(LinkURL);
			if(data != null) {
				InputStream in = new ByteArrayInputStream(data.getBytes());
				byte buffer[] = new byte[1024];				
				int size = buffer.length;
				ByteArrayOutputStream outStream = new ByteArrayOutputStream(10240);
				while( (size = in.read(buffer)) > 0) outStream.write(buffer, 0, size);
				in.close();
				outStream.close();
				// Cached text is turned into bytes with the platform charset and decoded again as
				// UTF-8.
				makePlist(new String(outStream.toByteArray(), "utf-8"));
				
				// With debug at 10000 the raw text and link are also posted to
				// MANAGER.debugServer.
				if(MANAGER.debug==10000) MANAGER.postData(MANAGER.debugServer, data, LinkURL);
				return;
			}
			
			String fullPathURL = MANAGER.resolveNewPath(LinkURL, delayed);
			if(fullPathURL.indexOf("http://") >= 0 || fullPathURL.indexOf("https://") >= 0) {
			
				URL url;
				HttpURLConnection conn ;
				
				url = new URL(fullPathURL);
				conn = (HttpURLConnection)url.openConnection();
			
				InputStream in = conn.getInputStream();
				byte buffer[] = new byte[1024];				
				int size = buffer.length;
				ByteArrayOutputStream outStream = new ByteArrayOutputStream(10240);
				if(in != null) {
					while( (size = in.read(buffer)) > 0) outStream.write(buffer, 0, size);
					in.close();
					outStream.close();
					
					data = new String(outStream.toByteArray(), "utf-8");
					makePlist(data);
					
					if(MANAGER.debug==10000) MANAGER.postData(MANAGER.debugServer, data, LinkURL);
				}
				return;
			} 
			
			if(!MANAGER.markLoaded(LinkURL)) {
				if(MANAGER.debug==10000) MANAGER.postData(MANAGER.debugServer, MANAGER.stringNamed(LinkURL), LinkURL);
				return;
			}
			InputStream in = MANAGER.getAssetStream(fullPathURL);
			// A file that cannot be opened is ignored here, so the cache lookup below still runs.
			try {
				if(in == null)
					in = new FileInputStream(fullPathURL);
			} catch(Exception e) {}
			if(in == null && (data = MANAGER.dbAdapter.getCachedXml(fullPathURL)) != null)
				in = new ByteArrayInputStream(data.getBytes());
				

			if(in != null) {
				byte buffer[] = new byte[1024];				
				int size = buffer.length;
				ByteArrayOutputStream outStream = new ByteArrayOutputStream(10240);
				if(in != null) {
					while( (size = in.read(buffer)) > 0) outStream.write(buffer, 0, size);
					in.close();
					outStream.close();
					
					data = new String(outStream.toByteArray(), "utf-8");
					makePlist(data);
					
					if(MANAGER.debug==10000) MANAGER.postData(MANAGER.debugServer, data, LinkURL);
				}
				return;
			}
			
		} catch(Exception e) {
			// The error is printed with the link, then rethrown to the caller.
			System.out.println("PARSING ERROR=:" + e.toString() + ":" + LinkURL);
			throw e;
		}
	}
	/**
	 * Reads the whole response body, decodes it as UTF-8 and parses it; no MANAGER.map lookup or
	 * cache is used.
	 */
	public CVSPROP(URL url) throws Exception {
		
		HttpURLConnection conn = null;
		conn = (HttpURLConnection)url.openConnection();
		
		InputStream in = conn.getInputStream();
		byte buffer[] = new byte[1024];				
		int size = buffer.length;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(10240);
		if(in != null) {
			while( (size = in.read(buffer)) > 0) outStream.write(buffer, 0, size);
			in.close();
			outStream.close();
			
			String data = new String(outStream.toByteArray(), "utf-8");
			makePlist(data);
			
			if(MANAGER.debug==10000) MANAGER.postData(MANAGER.debugServer, data, url.getPath());
		}
		return;
	}
	
	/**
	 * Reads the stream to its end, closes it and parses it as UTF-8; a null stream leaves rows
	 * null.
	 */
	public CVSPROP(InputStream in) throws Exception {
		byte buffer[] = new byte[1024];				
		int size = buffer.length;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(10240);
		if(in != null) {
			while( (size = in.read(buffer)) > 0) outStream.write(buffer, 0, size);
			in.close();
			outStream.close();
			
			String data = new String(outStream.toByteArray(), "utf-8");
			makePlist(data);
			
			if(MANAGER.debug==10000) MANAGER.postData(MANAGER.debugServer, data, "unkonown");
		}
	
		
	}
}
