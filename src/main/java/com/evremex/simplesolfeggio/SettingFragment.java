/*
 * Edits the delay offsets for the noise and for each of ten tones with seek bars and stores them
 * in the preferences read by MainFragment.Load. onCreateView allocates the array, onResume loads
 * the stored values into the fields and bars and attaches one shared listener, and onPause writes
 * every value back. The listener copies a bar's progress into the matching field only when a touch
 * ends. Values are stored as raw progress; MainFragment multiplies the tone values by 100 and uses
 * the noise value as ms.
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
import android.widget.SeekBar;

public class SettingFragment extends Fragment {
    private int[] nDelays;
    private int nNoiseDelay;
    /**
     * Must match MainFragment's poolMax and the seek_delay_0 to seek_delay_9 cases below.
     */
    private int nPools = 10;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_config, container, false);
        // Allocated here, so Load and Save in later callbacks can index it.
        nDelays = new int[nPools];
        return root;
    }

    @Override
    public void onStart(){
        super.onStart();
    }


    @Override
    public void onPause(){
        super.onPause();
        // Writes all eleven values on each pause, changed or not.
        Save();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads the values and reattaches the listeners on each resume.
        Load();
    }


    private void Save(){

        SharedPreferences pr = getActivity().getSharedPreferences(getString(R.string.pre_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pr.edit();

        //各ノイズディレイの保存
        ed.putInt(getString(R.string.val_name_delay_noise), nNoiseDelay);
        //各ポールディレイの保存
        for(int i=0;i<nPools;i++){
            ed.putInt(getString(R.string.val_name_delay_solfeggio_without_index)+i, nDelays[i]);
        }
        ed.apply();
    }

    private void Load() {
        final Activity act = getActivity();
        SharedPreferences pr = act.getSharedPreferences(getString(R.string.pre_name), Context.MODE_PRIVATE);

        //各ディレイのロード
        for(int i=0;i<nPools;i++){
            // Missing keys read as 0, meaning no offset.
            nDelays[i] = pr.getInt(getString(R.string.val_name_delay_solfeggio_without_index)+i, 0);
        }
        nNoiseDelay = pr.getInt(getString(R.string.val_name_delay_noise), 0);

        Resources r = getResources();
        final String strPkgName = act.getPackageName();

        SeekBar seek = (SeekBar)act.findViewById(R.id.seek_delay_noise);
        seek.setProgress(nNoiseDelay);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dispatches by bar id; a bar with any other id is ignored. Because
                // onProgressChanged is empty, the setProgress calls in Load leave the fields
                // unchanged.
                switch(seekBar.getId()){
                    case R.id.seek_delay_noise:
                        nNoiseDelay = seekBar.getProgress();
                        break;

                    case R.id.seek_delay_0:
                        nDelays[0] = seekBar.getProgress();
                        break;

                    case R.id.seek_delay_1:
                        nDelays[1] = seekBar.getProgress();
                        break;

                    case R.id.seek_delay_2:
                        nDelays[2] = seekBar.getProgress();
                        break;

                    case R.id.seek_delay_3:
                        nDelays[3] = seekBar.getProgress();
                        break;

                    case R.id.seek_delay_4:
                        nDelays[4] = seekBar.getProgress();
                        break;

                    case R.id.seek_delay_5:
                        nDelays[5] = seekBar.getProgress();
                        break;

                    case R.id.seek_delay_6:
                        nDelays[6] = seekBar.getProgress();
                        break;

                    case R.id.seek_delay_7:
                        nDelays[7] = seekBar.getProgress();
                        break;

                    case R.id.seek_delay_8:
                        nDelays[8] = seekBar.getProgress();
                        break;

                    case R.id.seek_delay_9:
                        nDelays[9] = seekBar.getProgress();
                        break;
                }
            }
        };

        //ノイズディレイのトラッキングバー
        seek.setOnSeekBarChangeListener(listener);

        final SeekBar[] seekBar = new SeekBar[nPools];
        for(int i=0;i<nPools;i++){
            // Bar ids are found by a name prefix from a string resource plus the index, so each of
            // them must exist in the layout.
            seekBar[i] = (SeekBar)act.findViewById(r.getIdentifier(getString(R.string.val_name_id_delay_without_index)+i, "id", strPkgName));
            seekBar[i].setProgress(nDelays[i]);
            seekBar[i].setOnSeekBarChangeListener(listener);
        }
    }
}
