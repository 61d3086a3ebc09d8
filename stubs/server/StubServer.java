// Stand-in for the vehicle server: serves the config versions of data/cfg/ and answers /cmd
// (900001 device list, 901011 track points) from the small data files in data/. A version folder
// holds the files that version changes; its other files are those the app ships (src/main/assets).
// Run: java stubs/server/StubServer.java <port> [dataDir]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	static Path data, assets;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path here = Paths.get(System.getProperty("jdk.launcher.sourcefile")).toAbsolutePath().getParent();
		if (args.length > 1)
			data = Paths.get(args[1]);
		else
			data = here.resolve("data");
		data = data.toAbsolutePath().normalize();
		assets = here.resolve("../../src/main/assets").normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cmd", StubServer::cmd);
		server.createContext("/", StubServer::cfg);
		server.start();
		System.out.println("StubServer on 127.0.0.1:" + port + " data " + data);
	}

	// GET /<distribute>/cfg/<appver>/infojson or /<distribute>/cfg/<appver>/<ver>/<file>
	static void cfg(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().split("/");
		Path cfg = data.resolve("cfg");
		if (!ex.getRequestMethod().equals("GET") || p.length < 5 || !p[2].equals("cfg")) {
			reply(ex, 404, "");
		} else if (p.length == 5 && p[4].equals("infojson")) {
			String newest = newest(cfg);
			reply(ex, newest == null ? 404 : 200, newest == null ? "" : newest);
		} else if (p.length == 6) {
			Path dir = cfg.resolve(p[4]).normalize(), f = dir.resolve(p[5]).normalize();
			if (cfg.equals(dir.getParent()) && Files.isDirectory(dir) && !Files.exists(f))
				f = assets.resolve(p[1]).resolve(p[5]).normalize();
			if ((f.startsWith(cfg) || f.startsWith(assets)) && Files.isRegularFile(f))
				reply(ex, 200, Files.readString(f));
			else
				reply(ex, 404, "");
		} else {
			reply(ex, 404, "");
		}
	}

	// 最新版本: 数字比较, 否则字符串比较
	static String newest(Path cfg) {
		File[] dirs = cfg.toFile().listFiles(File::isDirectory);
		String best = null;
		if (dirs == null)
			return null;
		for (File d : dirs) {
			if (best == null || compare(d.getName(), best) > 0)
				best = d.getName();
		}
		return best;
	}

	static int compare(String a, String b) {
		if (a.matches("\\d+") && b.matches("\\d+"))
			return new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
		return a.compareTo(b);
	}

	// POST /cmd {"trcd":..,"uid":..,"keys":{..}}
	static void cmd(HttpExchange ex) throws IOException {
		String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String trcd = value(req, "trcd");
		String rsp;
		if (trcd.equals("900001")) {
			rsp = "{\"retcode\":\"000000\",\"body\":" + Files.readString(data.resolve("devices.json")).trim() + "}";
		} else if (trcd.equals("901011")) {
			rsp = "{\"retcode\":\"000000\",\"body\":{\"rows\":[" + track(value(req, "tid"), value(req, "bgdt"), value(req, "eddt")) + "]}}";
		} else {
			rsp = "{\"retcode\":\"EC0001\"}";
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		reply(ex, 200, rsp);
	}

	// track.csv: tid,t,mt,mg,s,d; 选 tid 相同且 bgdt <= t < eddt 的行
	static String track(String tid, String bgdt, String eddt) throws IOException {
		long bg = num(bgdt), ed = num(eddt);
		StringBuilder sb = new StringBuilder();
		List<String> lines = Files.readAllLines(data.resolve("track.csv"));
		for (String line : lines.subList(1, lines.size())) {
			String[] c = line.trim().split(",");
			if (c.length < 6 || !c[0].equals(tid))
				continue;
			long t = num(c[1]);
			if (t < bg || t >= ed)
				continue;
			if (sb.length() > 0)
				sb.append(",");
			sb.append("{\"t\":\"" + c[1] + "\",\"mt\":\"" + c[2] + "\",\"mg\":\"" + c[3]
					+ "\",\"s\":\"" + c[4] + "\",\"d\":\"" + c[5] + "\"}");
		}
		return sb.toString();
	}

	static long num(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// JSON 中 "key":"value" 的字符串值
	static String value(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}
}
