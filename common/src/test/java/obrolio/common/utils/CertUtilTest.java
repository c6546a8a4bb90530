package obrolio.common.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CertUtilTest {

    @Test
    void keyIsRefusedWithoutCertificate() {
        // LicenseManager passes the stream of "/me.cer", which is not shipped.
        assertThrows(Exception.class,
                () -> CertUtil.decrypt(new byte[128], CertUtil.class.getResourceAsStream("/me.cer")));
    }
}
