package com.evremex.simplesolfeggio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 指定のリソースからSoundを生成しタイマーを使って ループ再生する
 * ループ再生の遅延も指定できるようにする
 */

class LoopPool {
    private SoundPool pool;
    private Timer timer;
    private boolean bPlay = false;
    private boolean bStandby = false;
    private int nSoundID = 0; //SoundPool内でのID
    private int nStreamID = 0; //playが返すストリームID
    private float fVolume = 1.0f;
    private int nDelayMillSec = 8000;


    /**
     * 状態取得用 getter
     * @return 状態真偽値
     */
    boolean isPlaying(){
        return bPlay;
    }
    boolean isLoaded(){
        return bStandby;
    }
    /**
     * 音量を指定
     * 稼働中に変更可能
     * @param volume 音量
     */
    void setVolume(float volume){
        // This is ignored until load has created the pool. The timer task reads fVolume on every
        // tick, so a change is heard from the next repetition.
        if(pool != null){
            fVolume = volume;
        }
    }

    /**
     * ループ再生の遅延を指定
     * 次回の再生開始から反映される
     * @param delay 遅延時間(ミリ秒)
     */
    void setDelay(int delay){
        // The period is fixed when play schedules the timer, so a new delay takes effect only
        // after stop and play.
        if(pool != null){
            nDelayMillSec = delay;
        }
    }

    /**
     * 指定リソースからSoundPoolを作ってロードする
     * 終了後はBooleanリスナにより自動再生も可能
     * @param context コンテキスト
     * @param nID リソースID
     * @param bPlayWith trueなら準備完了後に自動再生される
     * @param delay ループ再生遅延時間
     * @param volume 音量
     * @return trueは成功
     */
    boolean load(Context context, int nID, final boolean bPlayWith, int delay,
                 float volume){
        boolean ret = false;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        else{
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            pool = new SoundPool.Builder()
                    .setAudioAttributes(attr)
                    .setMaxStreams(1)
                    .build();
        }

        if (pool != null) {
            nDelayMillSec = delay;
            fVolume = volume;

            nSoundID = pool.load(context, nID, 1);
            // A zero ID is taken as failure. In that case no listener is set, bStandby stays false
            // and play stays inert.
            if (nSoundID != 0) {
                ret = true;
                pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        bStandby = true;
                        if(bPlayWith){
                            play();
                        }
                    }
                });
            }

        }
        return ret;
    }

    /**
     * 遅延指定のループ再生開始(準備完了を待つ)
     */
    void play(){
        // Playing needs the load callback to have set bStandby first. Before that, after
        // release, or while it already plays, this does nothing. The first sound plays at once
        // and then repeats every nDelayMillSec ms, which must be above zero for Timer.
        if (pool != null && bStandby && !bPlay) {
            bPlay = true;
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    nStreamID = pool.play(nSoundID,fVolume,fVolume,0,0,1.0f);
                }
            }, 0, nDelayMillSec);
        }
    }

    /**
     * ループ再生を終了させる
     */
    void stop(){
        if (pool != null && bPlay) {
            pool.stop(nStreamID);
            // Timer.cancel does not interrupt a task that is already running. The short pause
            // comes before bPlay is cleared.
            timer.cancel();
            timer.purge();
            try{
                Thread.sleep(10);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
            bPlay = false;
        }
    }

    /**
     * インスタンスを停止して、サウンド、プールを削除する
     */
    void release(){
        // Stopping first cancels the timer, so it no longer plays into the pool being released.
        // Clearing the fields makes isLoaded false and setVolume and setDelay inert until the next
        // load.
        if(bPlay){
            stop();
        }
        if(pool != null){
            pool.release();
            pool = null;
            bStandby = false;
            nSoundID = 0;
            timer=null;
        }
    }
}
