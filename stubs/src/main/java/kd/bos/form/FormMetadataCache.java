// TEMP stand-in for the host platform's form metadata cache (h1a writes it).
package kd.bos.form;

public class FormMetadataCache {

    public static Object getFormOperation(String formId, String operateKey) {
        return null;
    }
}
