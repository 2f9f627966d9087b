/*
 * Stand-in for the BASS_FX add-on of the BASS audio library, which no registry here serves.
 * Only the members the app calls; effect parameters are kept per handle by BASS.
 */
package com.un4seen.bass;

public class BASS_FX {

    public static final int BASS_FX_BFX_COMPRESSOR2 = 0x10011;
    public static final int BASS_BFX_CHANALL = -1;

    public static class BASS_BFX_COMPRESSOR2 {
        public float fGain;
        public float fThreshold;
        public float fRatio;
        public float fAttack;
        public float fRelease;
        public int lChannel;
    }

    public static int BASS_FX_GetVersion() {
        // A fixed number, where the real add-on reports its own version.
        return 0x02040000;
    }
}
