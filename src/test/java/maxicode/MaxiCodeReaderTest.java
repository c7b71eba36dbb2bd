package maxicode;

import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

import uk.org.okapibarcode.backend.MaxiCode;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

public class MaxiCodeReaderTest {
    static final Map<DecodeHintType, ?> PURE = Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

    static BinaryBitmap image(String text) {
        BufferedImage img = new BufferedImage(296, 288, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 296, 288);
        if (text != null) {
            MaxiCode symbol = new MaxiCode();
            symbol.setMode(4);
            symbol.setContent(text);
            new Java2DRenderer(g, 4, Color.WHITE, Color.BLACK).render(symbol);
        }
        int[] pixels = img.getRGB(0, 0, 296, 288, null, 0, 296);
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(296, 288, pixels)));
    }

    @Test
    public void decodesAPureSymbol() throws Exception {
        assertEquals("HELLO MAXICODE", new MaxiCodeReader().decode(image("HELLO MAXICODE"), PURE).getText());
    }

    @Test
    public void noSymbolOrNoPureHintIsNotFound() {
        assertThrows(NotFoundException.class, () -> new MaxiCodeReader().decode(image(null), PURE));
        assertThrows(NotFoundException.class, () -> new MaxiCodeReader().decode(image("HELLO MAXICODE")));
    }
}
