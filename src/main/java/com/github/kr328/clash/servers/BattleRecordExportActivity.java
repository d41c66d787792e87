package com.github.kr328.clash.servers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class BattleRecordExportActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Runnable refresh = () -> { };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 702) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            data.getData();
            throw null;
        }
        throw null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(refresh);
        isFinishing();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mainHandler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
