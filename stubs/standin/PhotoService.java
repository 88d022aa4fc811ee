/*
 * Stand-in for the photo web service that UploadForm posts to: a small HTTP server on this
 * machine. It takes the upload at .../client/api/uploadv2.php, saves the two photos and the other
 * fields into a folder of their own, and answers with the photo's id and a six-digit token.
 * The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT on the emulator.
 *
 * java standin.PhotoService PORT [FOLDER]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each POST runs upload, which pulls the request part out of the multipart body, Base64-decodes
 * both photos and hands them to save. A JSON or argument error instead answers 400, with the
 * error's message as plain text. Ids count on from the number of entries already in the folder.
 * save is synchronized, so lastId is bumped by one caller at a time.
 */
public final class PhotoService {

	private final File folder;
	private final SecureRandom random = new SecureRandom();
	private int lastId;

	private PhotoService(File folder) {
		this.folder = folder;
		folder.mkdirs();
		lastId = folder.list().length;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "uploads"));
		System.out.println("Photo service on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Serves uploads on 127.0.0.1:port (0: any free port), saving them under folder. */
	public static HttpServer start(int port, File folder) throws IOException {
		PhotoService service = new PhotoService(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/client/api/uploadv2.php", service::upload);
		server.start();
		return server;
	}

	private void upload(HttpExchange exchange) throws IOException {
		int status = 400;
		String answer;
		try {
			JSONObject request = new JSONObject(requestPart(exchange));
			byte[] left = photo(request, "photoLeft");
			byte[] right = photo(request, "photoRight");
			answer = save(request, left, right).toString();
			status = 200;
		} catch (JSONException | IllegalArgumentException e) {
			answer = e.getMessage();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The "request" part of a multipart body, which must end with its closing boundary. */
	private static String requestPart(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			throw new IllegalArgumentException("POST only");
		}
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (!type.startsWith("multipart/form-data") || b < 0) {
			throw new IllegalArgumentException("Expected multipart/form-data with a boundary");
		}
		String delimiter = "--" + type.substring(b + "boundary=".length()).replace("\"", "");
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		int start = body.indexOf(delimiter);
		int content = body.indexOf("\r\n\r\n", start);
		if (start < 0 || content < 0 || body.substring(start, content).indexOf("name=\"request\"") < 0) {
			throw new IllegalArgumentException("No part named request");
		}
		content += 4;
		int end = body.indexOf("\r\n" + delimiter, content);
		if (end < 0 || body.indexOf("\r\n" + delimiter + "--", end) < 0) {
			throw new IllegalArgumentException("The body has no closing boundary");
		}
		return body.substring(content, end);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static byte[] photo(JSONObject request, String name) {
		if (!request.has(name)) {
			throw new IllegalArgumentException("Missing " + name);
		}
		try {
			return Base64.getDecoder().decode(request.getString(name));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(name + " is not valid Base64: " + e.getMessage());
		}
	}

	/** Writes FOLDER/ID/left.*, right.* and fields.json; answers {"id": ID, "token": "123456"}. */
	private synchronized JSONObject save(JSONObject request, byte[] left, byte[] right) throws IOException {
		int id = ++lastId;
		File dir = new File(folder, String.valueOf(id));
		dir.mkdirs();
		Files.write(new File(dir, "left" + extension(left)).toPath(), left);
		Files.write(new File(dir, "right" + extension(right)).toPath(), right);
		request.remove("photoLeft");
		request.remove("photoRight");
		Files.write(new File(dir, "fields.json").toPath(), request.toString(2).getBytes(StandardCharsets.UTF_8));
		String token = String.format("%06d", random.nextInt(1000000));
		return new JSONObject().put("id", id).put("token", token);
	}

	private static String extension(byte[] photo) {
		return photo.length > 0 && photo[0] == (byte) 0x89 ? ".png" : ".jpg";
	}
}
