/*
 * Adapts a list of organisation-name strings to org_list_item rows. Each row's txt_org_name is
 * filled from the matching list index. The adapter keeps the caller's list reference.
 */
package com.dranotia.mistexperience.main.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranotia.mistexperience.R;

import java.util.ArrayList;

public class ProdOrgAdapter extends ArrayAdapter {

    private ArrayList<String> orgList;
    private Context context;

    public ProdOrgAdapter(Context context, ArrayList<String> orgList) {
        // Passing 0 as the layout is harmless here, because getView never defers to the base
        // implementation.
        super(context, 0 , orgList);
        this.orgList = orgList;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives a count of 0. A list of three names gives 3, which also bounds the
        // positions getItem and getView receive.
        return null == orgList ? 0 : orgList.size();
    }

    @Override
    public Object getItem(int i) {
        return orgList.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.org_list_item,viewGroup, false);
        }

        TextView txtOrgName = view.findViewById(R.id.txt_org_name);
        txtOrgName.setText(orgList.get(i));
        return view;
    }
}
