package com.alnovik.androidhelpers;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks for one permission for Bridge.RequestPermission. The Unity activity does not pass the
 * answer on, so this fragment, added to it without a view, receives it and tells Unity.
 */
public class PermissionFragment extends Fragment
{
    private static final String PERMISSION = "permission";
    private static final String CALL_UNITY_FUNC = "callUnityFunc";

    static void Request(Activity activity, String perm, String callUnityFunc)
    {
        Bundle args = new Bundle();
        args.putString(PERMISSION, perm);
        args.putString(CALL_UNITY_FUNC, callUnityFunc);
        PermissionFragment fragment = new PermissionFragment();
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(fragment, perm).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fragment restored with its activity has asked already; the answer still comes to it.
        if(savedInstanceState == null)
            requestPermissions(new String[]{getArguments().getString(PERMISSION)}, Bridge.PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A dismissed prompt gives no results and counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Bridge.CallUnityFunction(Bridge.PERMISSION_AGENT, getArguments().getString(CALL_UNITY_FUNC), String.valueOf(granted));
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
