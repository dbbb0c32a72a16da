/*
 * Holds the file extensions reported by the player service, which arrive as one comma-separated
 * string, as a deduplicated array. The constructor counts the non-empty tokens in one pass, copies
 * them in a second pass, and then removes later duplicates. getFormStr joins the list back into a
 * string, and extUsable tests a file name's extension against it.
 */
package jp.taldatia.superloudtrial;

public class audioForms {
    /**
     * The array is sized to the token count before duplicates are removed, so entries at formCnt
     * and beyond are null; only the first formCnt entries are valid.
     */
    private String[] forms = null;
    private int formCnt = 0;

    audioForms(IPlayerService playerInterface){
        if(playerInterface != null){
            String formstr = getForms(playerInterface);
            if(formstr != null) {
                byte[] bs = formstr.getBytes();
                if(bs != null){
                    int len = bs.length;
                    if(len > 0){
                        int s = 0;
                        int e = 0;
                        int l = 0;
                        int n = 0;
                        // A trailing comma is dropped and empty tokens are skipped. For example,
                        // "mp3,,ogg,mp3," gives the tokens mp3, ogg and mp3, so n is 3.
                        if(bs[len - 1] == ',') { len--; }
                        for(int i = 0; i < len; i++){
                            if(bs[i] == ','){
                                e = i - 1;
                                l = e - s + 1;
                                if(l > 0) n++;
                                s = i + 1;
                            }
                        }
                        e = len - 1;
                        l = e - s + 1;
                        if(l > 0) n++;

                        //----< create form array
                        formCnt = 0;
                        forms = new String[n];
                        if(forms != null){
                            s = 0;
                            for(int i = 0; i < len; i++){
                                if(bs[i] == ','){
                                    e = i - 1;
                                    l = e - s + 1;
                                    if(l > 0) {
                                        forms[formCnt] = new String(bs, s, l);
                                        formCnt ++;
                                    }
                                    s = i + 1;
                                }
                            }
                            e = len - 1;
                            l = e - s + 1;
                            if(l > 0) {
                                forms[formCnt] = new String(bs, s, l);
                                formCnt ++;
                            }
                            //----< check duplicate
                            if(formCnt > 1){
                                int i, j;
                                boolean dup;
                                int d = formCnt - 1;
                                // Walks from the last entry down, removing any entry that equals
                                // an earlier one and shifting later entries left. For mp3, ogg,
                                // mp3 the last mp3 is removed and formCnt becomes 2. The
                                // comparison is case-sensitive.
                                for(i = d; i > 0; i--){
                                    dup = false;
                                    for(j = 0; j < i; j++){
                                        if(forms[i].equals(forms[j])) { dup = true; break; }
                                    }
                                    if(dup){
                                        for(j = i + 1; j < formCnt; j++){ forms[j - 1] = forms[j]; }
                                        formCnt --;
                                        forms[formCnt] = null;
                                    }
                                }
                            }
                        }
                    }
                    bs = null;
                }
            }
        }
    }

    private String getForms(IPlayerService playerInterface){
        String formstr = null;
        // Any exception from the service gives null, which leaves the list empty.
        if(playerInterface != null){ try { formstr = playerInterface.getForms(); } catch(Exception e) { } }
        return formstr;
    }

    /**
     * Returns "" when the list is empty; for the example above it returns "mp3,ogg".
     */
    public String getFormStr(){
        String formstr = "";
        if(formCnt > 0){
            formstr = forms[0];
            for(int i = 1; i < formCnt; i++) formstr = formstr + "," + forms[i];
        }
        return formstr;
    }

    /**
     * The text after the last dot, lowercased, must equal an entry exactly, so upper-case entries
     * never match. Names without a dot, or with a dot only as the first character (such as
     * ".mp3"), return false.
     */
    public boolean extUsable(String fname){
        int i;
        if(formCnt > 0){
            int x = fname.lastIndexOf('.');
            if(x > 0){
                String extent = fname.substring(x+1).toLowerCase();
                if(extent != null){
                    for(i = 0; i < formCnt; i++){
                        if(extent.equals(forms[i])) { return true; }
                    }
                }
            }
        }
        return false;
    }
}
