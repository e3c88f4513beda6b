/*
 * Checks that WebServiceUtil.compress and FileUtil.decodeAndDecompressResultData are inverses for
 * a transaction result, and that decoding refuses bad inputs.
 */
package com.ixdaren.mobileehr.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The block-LZ4 + Base64 form of uploads (compress) and of downloaded results (decodeAndDecompressResultData). */
@RunWith(RobolectricTestRunner.class)
public class EncodingTest {

    @Test
    public void compressedBase64ResultDecodesToItsTransactions() throws Exception {
        JSONArray trans = new JSONArray();
        // The "é" makes the UTF-8 byte count differ from the character count, which tests how
        // length is reported.
        for (int i = 0; i < 200; i++) trans.put(new JSONObject().put("uniqueID", i).put("objectName", "1").put("data", "{\"cm\":\"é " + i + "\"}"));
        IntRef length = new IntRef(0);
        byte[] compressed = WebServiceUtil.compress(new JSONObject().put("trans", trans), length);
        // length receives the UTF-8 byte count of the uncompressed JSON, not of the compressed
        // bytes.
        assertEquals(new JSONObject().put("trans", trans).toString().getBytes("UTF-8").length, length.getInt());

        File dir = Host.app().getCacheDir();
        File source = new File(dir, "GetTransactions");
        File target = new File(dir, "GetTransactions.decoded");
        // Builds a server-style response: the Base64 of the compressed bytes plus originalLen and
        // another field.
        FileUtil.saveStringToFile(new JSONObject().put("GetTransactionsResult", Base64.encodeToString(compressed, Base64.DEFAULT))
                .put("originalLen", length.getInt()).put("newGetTime", "42").toString(), source, null, false);
        FileUtil.decodeAndDecompressResultData(source, target, "GetTransactionsResult", null, false);
        JSONObject decoded = new JSONObject(FileUtil.getStringFromFile(target));
        // The decoded field holds the original array, not a string.
        assertEquals(trans.toString(), decoded.getJSONArray("GetTransactionsResult").toString());
        assertEquals("42", decoded.getString("newGetTime"));

        // An existing target or a result without originalLen is refused
        assertThrows(IllegalArgumentException.class, () -> FileUtil.decodeAndDecompressResultData(source, target, "GetTransactionsResult", null, false));
        // This result has no originalLen.
        FileUtil.saveStringToFile(new JSONObject().put("GetTransactionsResult", "AAAA").toString(), source, null, false);
        // A fresh target file ensures the failure comes from the missing originalLen and not from
        // an existing target.
        assertThrows(RuntimeException.class, () -> FileUtil.decodeAndDecompressResultData(source, new File(dir, "other"), "GetTransactionsResult", null, false));
    }
}
