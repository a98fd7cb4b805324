package server;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the chart host that draws a code's QR image (the app's qrCodeChartUrl setting points
 * at /chart here): GET /chart?cht=qr&amp;chs=WxH&amp;chld=LEVEL[|MARGIN]&amp;choe=UTF-8&amp;chl=CONTENT
 * answers a PNG of CONTENT's QR code, drawn with ZXing core's QRCodeWriter, black on white, WxH
 * pixels. Another chart type, a missing chl or a bad size is answered with 400.
 */
class Charts {

    void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String content = query.get("chl");
            // Sizes are not capped here. The chart service limits a chart to 300,000 pixels and at
            // most 1,000 per side.
            String[] size = query.getOrDefault("chs", "").split("x");
            if (!"qr".equals(query.get("cht")) || content == null || content.isEmpty() || size.length != 2) {
                Http.send(exchange, 400, "text/plain; charset=utf-8", "not a QR chart");
                return;
            }
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, query.getOrDefault("choe", "UTF-8"));
            String[] chld = query.getOrDefault("chld", "L").split("\\|");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(chld[0]));
            if (chld.length > 1) {
                hints.put(EncodeHintType.MARGIN, Integer.parseInt(chld[1]));
            }
            BitMatrix matrix = new QRCodeWriter().encode(content, com.google.zxing.BarcodeFormat.QR_CODE,
                    Integer.parseInt(size[0]), Integer.parseInt(size[1]), hints);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            Http.send(exchange, 200, "image/png", png.toByteArray());
        } catch (WriterException | IllegalArgumentException e) {
            Http.send(exchange, 400, "text/plain; charset=utf-8", e.toString());
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
