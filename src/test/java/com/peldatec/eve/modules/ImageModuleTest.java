/*
 * Round-trips a company image through the server. The company and its addresses are read, saved
 * back with a generated PNG attached, and the image is then fetched as a thumbnail and at full
 * size, looked up by table name and record id. png and read are the two ends of the encoding: png
 * turns raw image bytes into the encoded form the requests carry, and read turns them back. A
 * second test shows that a record without an image is answered with no bytes, and that a request
 * without a record id is refused.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.sdk.constants.TableConst;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Images: the thumbnail and the full size of an image stored with a record (here the company's).
 */
class ImageModuleTest {


    @Test
    @SuppressWarnings("unchecked")
    void thumbnailIsScaledDownAndFullSizeKept() throws Exception {
        // GET_COMPANY_LIST answers with the company and its address list, and UPDATE_COMPANY needs
        // both sent back; the addresses arrive as an untyped object, hence the unchecked cast.
        EVEvent details = TestClient.call(MethodConst.GET_COMPANY_LIST, request -> { });
        CompanyFpo company = details.getObject(KeyConst.COMPANY, CompanyFpo.class);
        ArrayList<AddressFpo> addresses = (ArrayList<AddressFpo>) details.getObject(KeyConst.ADDRESS);
        // A 400 by 200 image, so the ratio the thumbnail must keep is 2:1.
        byte[] image = png(400, 200);
        // The company and its addresses are sent back as read, with the image added under IMAGE as
        // encoded bytes.
        assertFalse(TestClient.call(MethodConst.UPDATE_COMPANY, request -> {
            request.addObject(KeyConst.COMPANY, company);
            request.addObject(KeyConst.ADDRESS, addresses);
            request.addEncodedBytes(KeyConst.IMAGE, image);
        }).isMessageException());

        // The image is found by the table's name and the record's id; no image id is involved.
        EVEvent thumb = TestClient.call(MethodConst.GET_IMAGE, request -> {
            request.add(KeyConst.TableName, TableConst.COMPANY.getName());
            request.add(KeyConst.RecordID, company.getId());
        });
        // On failure, the error message explains why before any bytes are decoded.
        assertFalse(thumb.isMessageException(), thumb.getErrorMessage());
        BufferedImage small = read(thumb.getEncodedBytes(KeyConst.IMAGE));
        // Scaling 400 by 200 down to width 100 gives a height of 100 × 200 / 400 = 50, the same
        // 2:1 ratio.
        assertEquals(100, small.getWidth());
        assertEquals(50, small.getHeight());

        EVEvent full = TestClient.call(MethodConst.GET_FULL_IMAGE, request -> {
            request.add(KeyConst.TableName, TableConst.COMPANY.getName());
            request.add(KeyConst.RecordID, company.getId());
        });
        // GET_FULL_IMAGE returns the image at its stored size, with width 400.
        assertEquals(400, read(full.getEncodedBytes(KeyConst.IMAGE)).getWidth());
    }

    @Test
    void recordWithoutImageOrWithoutIdAnswersNothing() throws Exception {
        // Part record 987654 is expected to have no stored image, so the lookup finds nothing.
        EVEvent none = TestClient.call(MethodConst.GET_FULL_IMAGE, request -> {
            request.add(KeyConst.TableName, TableConst.PART.getName());
            request.add(KeyConst.RecordID, 987654);
        });
        // Finding nothing is not an error: the reply succeeds and simply has no IMAGE bytes.
        assertFalse(none.isMessageException(), none.getErrorMessage());
        assertNull(none.getEncodedBytes(KeyConst.IMAGE));

        // The request names only the table, with no RecordID, so GET_IMAGE has no record to look
        // up and refuses.
        assertTrue(TestClient.call(MethodConst.GET_IMAGE, request -> request.add(KeyConst.TableName, TableConst.PART.getName()))
                .isMessageException(), "neither a record id nor a number");
    }

    /** A picture in the encoded form the client sends. */
    static byte[] png(int width, int height) throws Exception {
        // Writes a blank TYPE_INT_RGB image of the given size as PNG into memory, then encodes the
        // bytes with Util.encodeBytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return Util.encodeBytes(out.toByteArray());
    }

    private static BufferedImage read(byte[] encoded) throws Exception {
        // Reverses png: Util.decodeBytes restores the PNG bytes and ImageIO parses them.
        // ImageIO.read returns null for bytes it cannot read, so the test would then fail at
        // getWidth.
        return ImageIO.read(new ByteArrayInputStream(Util.decodeBytes(encoded)));
    }
}
