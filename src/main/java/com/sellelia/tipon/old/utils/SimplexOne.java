/*
 * Hides a message among random letters. encrypt inserts four three-letter groups drawn from map at
 * the offsets in indexes, and decrypt cuts three characters at the same offsets to get the message
 * back.
 */
package com.sellelia.tipon.old.utils;

public class SimplexOne {

    /*
    *
    * Obfuscates a message by inserting random three-character groups
    * at fixed positions, and removes them again on decryption.
    *
    * */

    private int indexes[] = {0x1D, 0x41, 0xD7, 0x16B};
    /**
     * Lookups use indices 0 to 99 from Math.random, so the inserted groups are random and carry
     * nothing from the message.
     */
    private String map[] = {"Y", "Z", "v", "w", "x", "y", "g", "h", "T", "U", "z", "A", "m", "n", "o", "p", "q", "r", "s", "t", "u",
            "R", "S", "F", "G", "H", "B", "C", "D", "E", "i", "j", "k", "l", "I", "J", "K", "L", "M", "f", "V", "W", "X", "N", "O", "P", "Q", "a", "b", "c", "d", "e",
            "Y", "Z", "v", "w", "x", "y", "g", "h", "T", "U", "z", "A", "m", "n", "o", "p", "q", "r", "s", "t", "u", "R", "F", "G", "H", "B", "C", "D", "E", "i",
            "j", "k", "l", "I", "K", "L", "M", "f", "V", "W", "N", "O", "P", "Q", "a", "b", "c", "d"};

    public SimplexOne() {
    }

    public String encrypt(String msg) {

        int rn1, rn2, rn3;
        String ch1, ch2, ch3, word;

        for (int i = 0; i < 4; i++) {
            rn1 = (int) Math.floor((Math.random() * 100));
            rn2 = (int) Math.floor((Math.random() * 100));
            rn3 = (int) Math.floor((Math.random() * 100));
            ch1 = map[rn1];
            ch2 = map[rn2];
            ch3 = map[rn3];
            word = ch1 + ch2 + ch3;
            // Each offset counts in the string that already holds the earlier groups; a message
            // too short for an offset makes substring throw StringIndexOutOfBoundsException.
            msg = splice(msg, indexes[i], 0, word);
        }
        return msg;
    }

    public String decrypt(String encryptMsg) {
        int multiplier = 0;
        for (int i = 0; i < 4; i++) {
            // Groups are removed first to last; each removal shifts later text left by three,
            // which multiplier subtracts from the next offset.
            encryptMsg = encryptMsg.substring(0, indexes[i] - multiplier)
                    + encryptMsg.substring(indexes[i] - multiplier + 3);
            multiplier = multiplier + 3;
        }
        return encryptMsg;
    }

    // Inserts s into str at idx, replacing rem characters
    private String splice(String str, int idx, int rem, String s) {
        // With rem 0, as encrypt passes, the text is only inserted and nothing is removed.
        return str.substring(0, idx) + s + str.substring(Math.abs(rem) + idx);
    }
}
