/*
 * Plays one noise loop and up to ten tone loops, each held in a LoopPool, driven by switches, seek
 * bars, spinners and a button on the activity layout. onStart attaches the listeners. onResume
 * then restores the settings from SharedPreferences through Load, and setting each switch there
 * runs onCheckedChanged, which loads or releases pools. Load also reads the delay offsets that
 * SettingFragment writes under the same keys, and refresh uses them to stop the loops and restart
 * each one after its offset on a Timer. onPause saves the switch, spinner and volume state, and
 * onDestroy releases every pool.
 */
package com.evremex.simplesolfeggio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * メインフラグメント
 * NOISEとSolfeggioを最高10個のプールを使い再生する
 * 各音はプールにより遅延を指定可能で、手動トラッキングも可能
 * また、今回保存用にSharedPreferenceを使う
 */

public class MainFragment
        extends Fragment
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Sizes the arrays and bounds every loop; onCheckedChanged and loadSndPool handle indices 0 to
     * 9 case by case, so this must stay in step with them and with the sol_switch_ ids.
     */
    final int poolMax = 10; //Solfeggioプール数

    /**
     * Base repeat periods in ms given to LoopPool; in mode 1 the offsets are added, e.g. tone
     * offset 12 gives 5000 + 1200 = 6200 ms.
     */
    final int baseSolfeggioDelay = 5000;
    final int baseNoiseDelay = 8000;
    LoopPool[] pool = new LoopPool[poolMax]; //Solfeggio用プールリスト
    /**
     * Mirrors the switch states for Save; bNoiseSwitch also decides whether a noise spinner change
     * reloads the noise.
     */
    boolean bNoiseSwitch = false;   //ノイズ再生
    boolean[] bSolfeggioSwitch = new boolean[poolMax];

    /**
     * Offsets read in Load; delayNoise is used directly as ms, while each delaySolfeggio entry is
     * multiplied by 100, so 12 means 1200 ms.
     */
    int delayNoise = 0;
    int[] delaySolfeggio = new int[poolMax];

    /**
     * Volume indices from the seek bars; every use turns index n into 0.1 * (n + 1), so 8 gives
     * 0.9 and 4 gives 0.5.
     */
    int nVolumeNoise = 8;   //音量インデックス
    int nVolumeSolfeggio = 4;   //同上

    /**
     * Selects the raw resource in loadNoise; only 0 to 3 map to a sound.
     */
    int nNoise = 0; //ノイズ種類
    /**
     * In mode 0, newly loaded pools start on their own and periods are the base only; in any other
     * mode loads wait for refresh, and mode 1 adds the offsets.
     */
    int nMode = 0;  //0:手動

    /**
     * Null whenever noise is off or after releaseNoise.
     */
    LoopPool pNoise = null; //ノイズ用プール

    /**
     * スイッチが動かされた
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each tone case creates and loads a new pool for its index when checked and stops and
        // releases it when unchecked, keeping bSolfeggioSwitch in step.
        int id = buttonView.getId();
        switch (id) {
            case R.id.sol_switch_0:
                if (isChecked) {
                    loadSndPool(0);
                    bSolfeggioSwitch[0] = true;
                } else {
                    releasePool(0);
                    bSolfeggioSwitch[0] = false;
                }
                break;

            case R.id.sol_switch_1:
                if (isChecked) {
                    loadSndPool(1);
                    bSolfeggioSwitch[1] = true;
                } else {
                    releasePool(1);
                    bSolfeggioSwitch[1] = false;
                }
                break;

            case R.id.sol_switch_2:
                if (isChecked) {
                    loadSndPool(2);
                    bSolfeggioSwitch[2] = true;
                } else {
                    releasePool(2);
                    bSolfeggioSwitch[2] = false;
                }
                break;

            case R.id.sol_switch_3:
                if (isChecked) {
                    loadSndPool(3);
                    bSolfeggioSwitch[3] = true;
                } else {
                    releasePool(3);
                    bSolfeggioSwitch[3] = false;
                }
                break;

            case R.id.sol_switch_4:
                if (isChecked) {
                    loadSndPool(4);
                    bSolfeggioSwitch[4] = true;
                } else {
                    releasePool(4);
                    bSolfeggioSwitch[4] = false;
                }
                break;

            case R.id.sol_switch_5:
                if (isChecked) {
                    loadSndPool(5);
                    bSolfeggioSwitch[5] = true;
                } else {
                    releasePool(5);
                    bSolfeggioSwitch[5] = false;
                }
                break;

            case R.id.sol_switch_6:
                if (isChecked) {
                    loadSndPool(6);
                    bSolfeggioSwitch[6] = true;
                } else {
                    releasePool(6);
                    bSolfeggioSwitch[6] = false;
                }
                break;

            case R.id.sol_switch_7:
                if (isChecked) {
                    loadSndPool(7);
                    bSolfeggioSwitch[7] = true;
                } else {
                    releasePool(7);
                    bSolfeggioSwitch[7] = false;
                }
                break;

            case R.id.sol_switch_8:
                if (isChecked) {
                    loadSndPool(8);
                    bSolfeggioSwitch[8] = true;
                } else {
                    releasePool(8);
                    bSolfeggioSwitch[8] = false;
                }
                break;

            case R.id.sol_switch_9:
                if (isChecked) {
                    loadSndPool(9);
                    bSolfeggioSwitch[9] = true;
                } else {
                    releasePool(9);
                    bSolfeggioSwitch[9] = false;
                }
                break;

            case R.id.sw_noise:
                // Releasing first means a check replaces any earlier noise pool and an uncheck
                // leaves pNoise null.
                releaseNoise();
                bNoiseSwitch = isChecked;
                if (isChecked) {
                    Spinner spin = (Spinner) getActivity().findViewById(R.id.spin_noise);
                    if (spin != null) {
                        nNoise = spin.getSelectedItemPosition();
                        // The noise starts by itself after loading only in manual mode; otherwise
                        // it waits for refresh.
                        loadNoise(nMode == 0);
                    }
                }
                break;
        }
    }

    /**
     * オーバいライドしたOnCreateView
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //ActivityMainのレイアウトファイルをビューとして生成する
        return inflater.inflate(R.layout.activity_main, container, false);
    }

    /**
     * 各イベントハンドラの設定等
     */
    @Override
    public void onStart() {
        super.onStart();

        final Activity act = getActivity();

        //admob
        NativeExpressAdView nav = (NativeExpressAdView) act.findViewById(R.id.adView);
        // Loads an ad into the native ad view in the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        nav.loadAd(adRequest);

        //Swich系イベント設定
        for (int i = 0; i < poolMax; i++) {
            // Switch ids are looked up by name, so the layout needs sol_switch_0 through
            // sol_switch_9 for the loop to find each switch.
            String strID = "sol_switch_" + i;
            Resources res = getResources();
            final String pKgName = act.getPackageName();
            final int idSW = res.getIdentifier(strID, "id", pKgName);
            Switch sw = (Switch) act.findViewById(idSW);
            sw.setOnCheckedChangeListener(this);
        }
        Switch sw = (Switch) act.findViewById(R.id.sw_noise);
        sw.setOnCheckedChangeListener(this);

        Spinner spinnerNoise = (Spinner) act.findViewById(R.id.spin_noise);
        spinnerNoise.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Comparing with nNoise skips a reload when the position is unchanged; Load sets
                // nNoise before setSelection, so restoring the saved type does not reload here.
                if (nNoise != position) {
                    nNoise = position;
                    if (bNoiseSwitch) {
                        // Reloads with auto-play in every mode, so the new noise type starts at
                        // once.
                        loadNoise(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        SeekBar seekNoise = (SeekBar) act.findViewById(R.id.seek_noise);
        seekNoise.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is taken only when the touch ends, since onProgressChanged is empty;
                // e.g. progress 8 gives 0.9, and refresh(1) restarts the noise loop alone.
                nVolumeNoise = seekBar.getProgress();
                if (pNoise != null && bNoiseSwitch) {
                    pNoise.setVolume(0.1f * (nVolumeNoise + 1));
                    refresh(1);
                }
            }
        });
        SeekBar seekSolfeggio = (SeekBar) act.findViewById(R.id.seek_solfeggio);
        seekSolfeggio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies one volume to every tone pool present, then refresh(2) restarts the
                // tones without touching the noise.
                nVolumeSolfeggio = seekBar.getProgress();
                float fVolume = 0.1f * (nVolumeSolfeggio + 1);
                for (int i = 0; i < poolMax; i++) {
                    if (pool[i] != null) {
                        pool[i].setVolume(fVolume);
                    }
                }
                refresh(2);
            }
        });

        //モードスピナーでは、固定時間とトラッキングを選択する
        //それぞれのポールに入力したディレイをセットする
        final Spinner spinnerMode = (Spinner) act.findViewById(R.id.spin_mode);
        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (nMode != position) {
                    // Only stored; it takes effect at the next load or refresh.
                    nMode = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Button bt = (Button) act.findViewById(R.id.button_refresh);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual mode needs no restart because loads there already auto-play.
                if (nMode == 0) {
                    Toast.makeText(getContext(), "No need this button in 'Manual' mode.", Toast.LENGTH_SHORT).show();
                } else {
                    refresh(0);
                }
            }
        });
    }

    /**
     * サウンドをリフレッシュする
     * すべて停止してからPlayのディレイを掛ける
     * ノイズもリフレッシュ
     * @param mode 0 すべて、１ノイズのみ、２ソルフェージュのみ
     */
    void refresh(int mode) {
        //すべてのプールを停止する
        if (mode != 2 && pNoise != null && pNoise.isPlaying()) {
            // Modes 0 and 1 stop the noise; modes 0 and 2 stop the tones below.
            pNoise.stop();
        }
        if (mode != 1) {
            for (int i = 0; i < poolMax; i++) {
                if (pool[i] != null && pool[i].isPlaying()) {
                    pool[i].stop();
                }
            }
        }
        try{
            // Brief pause after the stops before the new periods and starts are set.
            Thread.sleep(10);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        if (pNoise != null && pNoise.isLoaded()) {
            // The period is set even in mode 2, where the noise is not restarted; e.g. delayNoise
            // 300 in mode 1 gives 8300 ms, while the start offset is delayNoise ms in every mode.
            pNoise.setDelay(baseNoiseDelay + (nMode == 1 ? delayNoise : 0));
            if (mode != 2) {
                Timer timer = new Timer();
                // Captured so the task plays this pool even if pNoise is later replaced.
                final LoopPool noise = pNoise;
                // Each start uses its own one-shot Timer, so play runs on a timer thread after the
                // offset. It plays the pool that was refreshed, which is inert once released.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        noise.play();
                    }
                },delayNoise);
            }
        }
        for (int i = 0; i < poolMax; i++) {
            // Pools still waiting for their load callback are skipped and get neither a new period
            // nor a start.
            if (pool[i] != null && pool[i].isLoaded()) {
                final LoopPool tone = pool[i];
                // E.g. offset 12 in mode 1 gives a period of 6200 ms, and the start below waits
                // 1200 ms in any mode.
                pool[i].setDelay(baseSolfeggioDelay + (nMode == 1 ? delaySolfeggio[i] * 100 : 0));
                if (mode != 1) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            tone.play();
                        }
                    },delaySolfeggio[i] * 100);
                }
            }
        }
    }

    /**
     * ノイズ用SOUNDPOOLをロードする
     * @return trueなら成功
     */
    boolean loadNoise(boolean setLoop) {
        int nID = 0;

        // Keeps at most one noise pool alive.
        releaseNoise();

        //インストール時のリソースからロードするためIDが必要
        switch (nNoise) {
            case 0: //ホワイト
                nID = R.raw.wn8smono;
                break;
            case 1: //ホワイト SW
                nID = R.raw.wn8swmono;
                break;
            case 2: //ピンク
                nID = R.raw.pn8smono;
                break;
            case 3: //ピンク SW
                nID = R.raw.pn8swmono;
                break;
            // An unknown type returns false and leaves pNoise null, since it was released above.
            default:
                return false;
        }
        pNoise = new LoopPool();
        // The period is always the base, with no offset here, unlike tones; e.g. volume index 8
        // gives 0.9. The result only tells whether loading began; playback waits for LoopPool's
        // load callback.
        return pNoise.load(getContext(), nID,setLoop,baseNoiseDelay, (nVolumeNoise + 1) * 0.1f);
    }

    /**
     * ノイズ用プールの解放
     */
    void releaseNoise() {
        if(pNoise != null) {
            pNoise.release();
            pNoise = null;
        }
    }

    /**
     * ソルフェージュサウンドプールのロード
     * プールにオブジェクトを設定、指定のインデックスにプレイバイナリをロードする
     * @param index ロードしたいサウンドIDのインデックス
     * @return ロード成功判定
     */
    boolean loadSndPool(int index) {
        int nRaw = 0;
        boolean bRet = false;
        // Replaces whatever the slot held; index must be 0 to poolMax - 1, or the array store
        // throws.
        pool[index] = new LoopPool();
        if (pool[index] != null) {
            // Each index has its own raw resource, in the same order as the switches.
            switch (index) {
                case 0:
                    nRaw = R.raw.r174;
                    break;
                case 1:
                    nRaw = R.raw.r285;
                    break;
                case 2:
                    nRaw = R.raw.r396;
                    break;
                case 3:
                    nRaw = R.raw.r417;
                    break;
                case 4:
                    nRaw = R.raw.r528;
                    break;
                case 5:
                    nRaw = R.raw.r639;
                    break;
                case 6:
                    nRaw = R.raw.r741;
                    break;
                case 7:
                    nRaw = R.raw.r852;
                    break;
                case 8:
                    nRaw = R.raw.r936;
                    break;
                case 9:
                    nRaw = R.raw.r4096;
                    break;
            }
            // E.g. mode 1, index 3, offset 5, volume index 4: period 5500 ms, volume 0.5, no
            // auto-play.
            bRet = pool[index].load(getContext(),nRaw,nMode == 0, baseSolfeggioDelay + (nMode == 1 ? delaySolfeggio[index] * 100 : 0), 0.1f * (nVolumeSolfeggio + 1));
        }
        return bRet;
    }

    /**
     * 指定インデックスのソルフェージュサウンドプールを停止する
     * @param index 停止したいサウンドIDのインデックス値
     */
    void stopPool(int index) {
        if (pool[index] != null) {
            pool[index].stop();
        }
    }

    /**
     * 指定のインデックスを持つソルフェージュサウンドプールを解放する
     * @param index 停止したいサウンドIDのインデックス値
     */
    void releasePool(int index) {
        if (pool[index] != null) {
            // Stops first, then releases and clears the slot, so refresh and the volume listener
            // skip it afterwards.
            stopPool(index);
            pool[index].release();
            pool[index] = null;
        }
    }

    /**
     * すべてのぷーるを開放する
     */
    void releaseAllPool() {
        for (int i = 0; i < poolMax; i++ ) {
            releasePool(i);
        }
    }

    @Override
    public void onResume(){
        //レイアウト幅を1000までに制限する
        LinearLayout lm = (LinearLayout) getActivity().findViewById(R.id.layout_main);
        ViewGroup.LayoutParams parm = lm.getLayoutParams();
        // Only a fixed pixel width above 1000 is capped; MATCH_PARENT and WRAP_CONTENT are
        // negative constants and are left as they are.
        if(parm.width > 1000){
            parm.width = 1000;
            lm.setLayoutParams(parm);
        }


        // Runs after the listeners from onStart are set, so restored switches load their pools.
        Load(); //設定値のロード
        super.onResume();
    }

    /**
     * アクティビティがバックグランドへ行く場合のコールバック
     */
    @Override
    public void onPause(){
        // Saves on every pause; the delays are not written here because SettingFragment owns them.
        Save();
        super.onPause();
    }

    /**
     * いずれのプールもアクティビティがおわるときは解放する
     */
    @Override
    public void onDestroy () {
        // Stops and frees every tone pool and the noise pool when the fragment is destroyed.
        releaseAllPool();
        releaseNoise();
        super.onDestroy();
    }

    /**
     * 設定値を保存する
     */
    private void Save(){
        // These keys are shared with SettingFragment, which writes the delay values into the same
        // preferences file.
        SharedPreferences pr = getActivity().getSharedPreferences(getString(R.string.pre_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pr.edit();

        ed.putInt(getString(R.string.val_name_spin_noise), nNoise);
        ed.putInt(getString(R.string.val_name_spin_mode), nMode);
        ed.putBoolean(getString(R.string.val_name_state_noise), bNoiseSwitch);
        ed.putInt(getString(R.string.val_name_volume_noise), nVolumeNoise);
        ed.putInt(getString(R.string.val_name_volume_solfeggio), nVolumeSolfeggio);
        for(int i=0;i<poolMax;i++){
            // Each tone's state has its own key made of the common name plus the index.
            ed.putBoolean(getString(R.string.val_name_state_solfeggio_without_index)+i,bSolfeggioSwitch[i]);
        }
        ed.apply();
    }

    /**
     * 設定値をロードする
     */
    private void Load(){

        Activity act = getActivity();
        SharedPreferences pr = act.getSharedPreferences(getString(R.string.pre_name), Context.MODE_PRIVATE);
        // nNoise is set before setSelection so the spinner listener sees no change and does not
        // reload.
        nNoise = pr.getInt(getString(R.string.val_name_spin_noise), 0);
        ((Spinner) act.findViewById(R.id.spin_noise)).setSelection(nNoise);
        nMode = pr.getInt(getString(R.string.val_name_spin_mode), 0);
        ((Spinner) act.findViewById(R.id.spin_mode)).setSelection(nMode);

        // setChecked runs onCheckedChanged when the state differs, which loads or releases the
        // noise.
        bNoiseSwitch = pr.getBoolean(getString(R.string.val_name_state_noise),false);
        ((Switch) act.findViewById(R.id.sw_noise)).setChecked(bNoiseSwitch);

        // The current values act as defaults, so a first run keeps 8 and 4.
        nVolumeNoise = pr.getInt(getString(R.string.val_name_volume_noise),nVolumeNoise);
        ((SeekBar) act.findViewById(R.id.seek_noise)).setProgress(nVolumeNoise);

        nVolumeSolfeggio = pr.getInt(getString(R.string.val_name_volume_solfeggio), nVolumeSolfeggio);
        ((SeekBar) act.findViewById(R.id.seek_solfeggio)).setProgress(nVolumeSolfeggio);

        // The delays are read on every resume, so edits made in SettingFragment reach here on the
        // next resume.
        delayNoise = pr.getInt(getString(R.string.val_name_delay_noise),0);

        for(int i=0;i<poolMax;i++){
            delaySolfeggio[i] = pr.getInt(getString(R.string.val_name_delay_solfeggio_without_index) + i,0);
            bSolfeggioSwitch[i] = pr.getBoolean(getString(R.string.val_name_state_solfeggio_without_index) + i, false);
            //動的なIDリソース
            Resources r = getResources();
            // The id prefix comes from a string resource and must name existing switch ids for
            // each index.
            final String strID = getString(R.string.val_name_id_solfeggio_without_index)+i;
            final String strPkgName = act.getPackageName();
            final int idSW = r.getIdentifier(strID, "id", strPkgName);
            Switch sw = (Switch)act.findViewById(idSW );
            // Checking loads that tone's pool and unchecking releases it, through
            // onCheckedChanged.
            sw.setChecked(bSolfeggioSwitch[i]);

        }
    }
}
