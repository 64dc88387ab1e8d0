/*
 * Base fragment that attaches through the context returned by MultiLanguageUtil.attachBaseContext
 * and offers a storage permission check that can also ask the user for that permission.
 */
package com.cyrifen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cyrifen.features.common.language.MultiLanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(MultiLanguageUtil.attachBaseContext(context));
    }

    /**
     * Returns true only when read-storage permission is granted; otherwise returns false and, if
     * requestPermission is set, asks for read and write storage together through this fragment.
     */
    public boolean checkAndRequestPermissions(Activity thisActivity, boolean requestPermission) {

        int readExternalStoragePermission = ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (readExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {

            if(requestPermission ){
                // Request code 45 marks this request when the result comes back to the fragment's
                // onRequestPermissionsResult.
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 45);
            }

            return false;
        }

        return true;
    }
}
