/*
 * Stand-in for the OpenStreetMap tile server, which can't be reached here. Start it as
 * `java stubs/TileServer.java PORT`; it listens on 127.0.0.1 only and answers GET /z/x/y.png with
 * a 256 x 256 PNG that shows the tile's z/x/y inside a border. Other paths answer 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TileServer {
	private static final Pattern TILE_PATH = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", TileServer::handle);
		server.start();
		System.out.println("Tile server on http://127.0.0.1:" + port + "/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Matcher tile = TILE_PATH.matcher(exchange.getRequestURI().getPath());
		if (!exchange.getRequestMethod().equals("GET") || !tile.matches()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] png = draw(tile.group(1) + "/" + tile.group(2) + "/" + tile.group(3),
				(Integer.parseInt(tile.group(2)) + Integer.parseInt(tile.group(3))) % 2 == 0);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(png);
		}
	}

	/** A checkerboard of two shades, so that neighbouring tiles differ. */
	private static byte[] draw(String name, boolean light) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(light ? new Color(225, 235, 210) : new Color(190, 210, 230));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, 255, 255);
		g.drawRect(1, 1, 253, 253);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		g.drawString(name, 128 - g.getFontMetrics().stringWidth(name) / 2, 136);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
