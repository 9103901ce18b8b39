/*
 * Checks that the test form's create action encrypts the authorisation type and number with a key
 * derived from the tenant id and pass, and that both fields stay empty when the pass is wrong.
 */
package kd.imc.sim.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class TestFormPluginTest {

    @Test
    void encryptsAuthorisationWithTheTenantsKeyOnlyWithTheRightPass() throws Exception {
        // Create runs twice, first with the pass license and then with the pass wrong; each show
        // prints the form's fields into the transcript.
        String out = HostRunner.runScript("open sim_test_form\n"
                + "set auth_type pro\nset tenantid t100\nset number kd-0001\nset pass license\n"
                + "item create\nshow\n"
                + "set pass wrong\nitem create\nshow\n");
        int second = out.indexOf("> set pass wrong");
        // Only the text before the second run is searched, so the captured values come from the
        // create that succeeded.
        Matcher m = Pattern.compile("\n  authtype = (\\S+)\n  privatenumber = (\\S+)\n").matcher(out.substring(0, second));
        assertTrue(m.find(), out);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is rebuilt independently: the MD5 digest of tenantid + "_" + pass (here
        // t100_license) gives 16 bytes, which serve as an AES key in ECB mode with PKCS5 padding.
        // Each captured field is Base64-decoded before it is decrypted.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5")
                .digest("t100_license".getBytes(StandardCharsets.UTF_8)), "AES"));
        assertEquals("pro", new String(cipher.doFinal(Base64.getDecoder().decode(m.group(1))), StandardCharsets.UTF_8));
        assertEquals("kd-0001", new String(cipher.doFinal(Base64.getDecoder().decode(m.group(2))), StandardCharsets.UTF_8));
        // After the wrong pass, both fields print with nothing after the equals sign.
        assertTrue(out.substring(second).contains("\n  authtype = \n  privatenumber = \n"), out);
    }
}
