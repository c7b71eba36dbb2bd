/*
 * Reads a MaxiCode symbol that fills a pure, unrotated image. decode finds the bounding box of
 * dark pixels, samples it into the 30 by 33 module grid, and passes that grid and the hints to
 * ZXing's MaxiCode Decoder. The Result carries the text, the raw bytes and any error-correction
 * level, but no result points.
 */
package maxicode;

import com.google.zxing.BinaryBitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.maxicode.decoder.Decoder;

public final class MaxiCodeReader implements Reader {
    /**
     * Empty because pure-image sampling locates no finder points.
     */
    public static final ResultPoint[] NO_POINTS = new ResultPoint[0];
    public final Decoder decoder;

    public MaxiCodeReader() {
        this.decoder = new Decoder();
    }

    @Override
    public final void reset() {
    }

    @Override
    public final Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        return decode(image, null);
    }

    @Override
    public final Result decode(BinaryBitmap image, Map map) throws NotFoundException, ChecksumException, FormatException {
        // Without the PURE_BARCODE hint nothing is attempted. decode(image) passes null hints and
        // so always throws NotFoundException.
        if (map == null || !map.containsKey(DecodeHintType.PURE_BARCODE)) {
            throw NotFoundException.getNotFoundInstance();
        }
        BitMatrix matrix = image.getBlackMatrix();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // bounding box of all set bits
        int left = width;
        int right = -1;
        int top = height;
        int bottom = -1;
        // Rows are scanned as 32-bit words, and only words with a set bit can extend the box.
        for (int y = 0; y < height; y++) {
            for (int x32 = 0; x32 < matrix.getRowSize(); x32++) {
                int theBits = matrix.getRow(y, null).getBitArray()[x32];
                if (theBits != 0) {
                    if (y < top) {
                        top = y;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                    int x = 32 * x32;
                    if (x < left) {
                        int bit = 0;
                        // Finds the lowest set bit: shifting left by 31-bit keeps only bits 0 to
                        // bit. For example, theBits 8 stays zero until bit reaches 3.
                        while ((theBits << (31 - bit)) == 0) {
                            bit++;
                        }
                        if (bit + x < left) {
                            left = bit + x;
                        }
                    }
                    if (x + 31 > right) {
                        int bit = 31;
                        // Finds the highest set bit with an unsigned shift. The loop ends because
                        // theBits is nonzero.
                        while ((theBits >>> bit) == 0) {
                            bit--;
                        }
                        if (bit + x > right) {
                            right = bit + x;
                        }
                    }
                }
            }
        }
        width = right - left;
        height = bottom - top;
        // With no dark pixel, right and bottom stay -1, so width and height are negative and
        // NotFoundException is thrown.
        int[] rectangle = (width < 0 || height < 0) ? null : new int[]{left, top, width, height};
        if (rectangle == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        left = rectangle[0];
        top = rectangle[1];
        width = rectangle[2];
        height = rectangle[3];
        // Each module is sampled at its centre, y = top + (height/2 + y2*height)/33. Odd rows
        // shift half a module right for the hexagonal grid; for example, width 300 gives x =
        // left+5 on even rows and left+10 on odd rows for x2 = 0.
        BitMatrix bitMatrix = new BitMatrix(30, 33);
        for (int y2 = 0; y2 < 33; y2++) {
            int iy = ((((height / 2) + (y2 * height)) / 33) + top);
            for (int x2 = 0; x2 < 30; x2++) {
                if (matrix.get(((((width / 2) + (x2 * width)) + (((y2 & 1) * width) / 2)) / 30) + left, iy)) {
                    bitMatrix.set(x2, y2);
                }
            }
        }
        DecoderResult decoderResult = this.decoder.decode(bitMatrix, map);
        // The symbol is read without locating points, so NO_POINTS is attached.
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), NO_POINTS, BarcodeFormat.MAXICODE);
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }
}
