// Stand-in for the licence verifier library (com.isearch.license.verifier); it always refuses: no signature is ever accepted.
package com.isearch.license.verifier;

public class LicenseVerifier {

    public boolean verifySignCode(String source, String signCode) {
        return false;
    }
}
