/*
 * Shows the compose-SMS screen. The activity sets its own layout and, on a fresh start, adds a
 * fragment that inflates the compose layout into the container with id activity_compose_sms.
 */
package com.daldetia.gsmmodememulator.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.daldetia.gsmmodememulator.R;

public class ComposeSmsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_sms);
        // This is skipped when restoring, because the fragment manager re-creates the saved
        // fragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.activity_compose_sms, new PlaceholderFragment()).commit();
        }
    }

    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_compose_sms, container, false);
        }
    }
}
