package jp.taldatia.superloudtrial;

// The player service's interface. PlayerService.interfaceImpl is its Stub.
interface IPlayerService {
	boolean getJiniStarted();
	String getForms();
	long getInitVersion();
	void setUseAudioChache(int useAudioChache);
	void setStartPlayingID(long songID, boolean playingFlag);
	void stopSongCur();
	boolean setSongID(long songID, long pos);
	long getPlayerNum();
	boolean nowPlayingSong();
	long getCurrentSongID();
	long getDuration();
	long getCurrentPlayTime();
	long getCurrentLoadTime();
	long getCurrentReadTime();
	long setEqualizerParam(double minDecibel, double maxDecibel, long divideCnt, in long[] hzs, in double[] values);
	long setEqualizerMode(long eqMode);
	void eqSetDynamicLimiter(int dynamicLimiter);
	void eqSetLowHighCutFilter(boolean lowcut, boolean highCut);
	void eqSetAlgorythem(boolean algorythem);
	void eqSetUseSilenceDetection(boolean UseSilenceDetection);
	void eqSetSilenceDetectionOverSecond(long second);
	void setVolume(double leftVolume, double rightVolume);
	double[] getVolume();
	void setNoiseCanceler(boolean useFlag);
	boolean SleepTimerGetStatus();
	int SleepTimerGetTimes();
	boolean SleepTimerStart(int minute);
	void SleepTimerStop();
	void eqSetBoost(double boost);
	double eqGetBoost();
	double eqGetBoostDefault();
	double eqGetBoostAreaMin();
	double eqGetBoostAreaMax();
	boolean getSamplingBar(int channels, int sampleCnt, int valueMax, long wavesTimerMS, float snowTimeSecond);
	int[] waveGettingStart();
	void setNeedAudioTruckbroadcast(boolean need);
	boolean getNeedAudioTruckbroadcast();
}
