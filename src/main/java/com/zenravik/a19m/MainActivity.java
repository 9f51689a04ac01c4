/*
 * Keeps one fragment per tab in fields and switches tabs in a single transaction that hides the
 * current fragment and shows or adds the chosen one, so each tab keeps its views and state.
 * current records the visible fragment and lets showFragment ignore a repeat selection.
 */
package com.zenravik.a19m;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenravik.a19m.Fragment.ClassFragment;
import com.zenravik.a19m.Fragment.MyFragment;
import com.zenravik.a19m.Fragment.SoundFragment;

/**
 * The launcher. The bottom navigation shows one of three fragments in fragment_container; each is
 * created the first time its item is chosen and is then only shown or hidden.
 */
public class MainActivity extends AppCompatActivity {
    private Fragment classFragment;
    private Fragment soundFragment;
    private Fragment myFragment;
    private Fragment current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.classroom) {
                if (classFragment == null) classFragment = new ClassFragment();
                showFragment(classFragment);
            } else if (id == R.id.sound) {
                if (soundFragment == null) soundFragment = new SoundFragment();
                showFragment(soundFragment);
            } else if (id == R.id.my) {
                if (myFragment == null) myFragment = new MyFragment();
                showFragment(myFragment);
            }
            // Returning true marks the tapped item as selected in the navigation bar.
            return true;
        });
        // The classroom tab is shown at start without going through the listener, so classFragment
        // is already set when its item is first tapped.
        classFragment = new ClassFragment();
        showFragment(classFragment);
    }

    private void showFragment(Fragment fragment) {
        // Reselecting the visible tab returns before any transaction is built.
        if (fragment == current) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current != null) transaction.hide(current);
        // isAdded separates a fragment shown before from one seen for the first time, which must
        // be added to fragment_container.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.fragment_container, fragment);
        }
        // commit runs later on the main thread, but current is updated at once, so a quick second
        // tap compares against the right fragment.
        transaction.commit();
        current = fragment;
    }
}
