package jp.taldatia.superloudtrial;

/**
 * Callback that VolumeView calls when a touch turns its dial. Screens subclass it
 * (volumeChanged, centerChanged); this base does nothing.
 */
public class changedVolume {
	public void changed(double valueCur, envWithGEQ env) {
	}
}
