/*
 * Shows roles as two-faced cards: a front with the role name and user icon on light green and a
 * back with the name and a check icon on dark green. While SelectRoleActivity.selected_role is
 * anything but "start", each bind may flip a card: a "selected" role turns to its back, and an
 * "unselected" role that equals previous_selection turns back to its front.
 */
package com.solrenex.mAdapters;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solrenex.R;
import com.solrenex.mActivities.SelectRoleActivity;
import com.solrenex.mModels.Role;

import java.util.ArrayList;

public class SelectRoleAdapter extends BaseAdapter {
    private Context mContext;
    ArrayList<Role> list;

    public SelectRoleAdapter(Context mContext, ArrayList<Role> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns no item, and id 0 for every position; callers index list directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView= LayoutInflater.from(mContext).inflate(R.layout.item_select_role,null);
        }

        ImageView image_front = convertView.findViewById(R.id.image_front);
        TextView text_front = convertView.findViewById(R.id.text_front);
        ConstraintLayout layout_front = convertView.findViewById(R.id.layout_front);

        ImageView image_back = convertView.findViewById(R.id.image_back);
        TextView text_back = convertView.findViewById(R.id.text_back);
        ConstraintLayout layout_back = convertView.findViewById(R.id.layout_back);

        // Every face is reset on each call because convertView may come from another position.
        text_front.setText(list.get(position).getUser());
        text_back.setText(list.get(position).getUser());

        image_front.setImageResource(R.drawable.user_role);
        image_back.setImageResource(R.drawable.check);

        text_front.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
        text_back.setTextColor(mContext.getResources().getColor(R.color.white));

        layout_front.setBackgroundResource(R.color.lightergreen);
        layout_back.setBackgroundResource(R.color.darkgreen);

        // A fresh pair of animators per call; the same pair targets the face going out and the
        // face coming in for either flip direction.
        final AnimatorSet mLeftOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.flip_right_out);
        final AnimatorSet mLeftInSet = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.flight_left_in);
        // No flip while selected_role is "start". The static field must not be null.
        if(!SelectRoleActivity.selected_role.equals("start")){
            // Status must be non-null, since a switch on a null String throws; other values leave
            // the card unanimated.
            switch (list.get(position).getStatus()){
                case "unselected":
                    // previous_selection must be non-null; only the role named there flips back,
                    // and other unselected cards stay as they are.
                    if(SelectRoleActivity.previous_selection.equals(list.get(position).getUser())){
                        mLeftOutSet.setTarget(layout_back);
                        mLeftInSet.setTarget(layout_front);
                        mLeftOutSet.start();
                        mLeftInSet.start();
                    }
                    break;
                case "selected":
                    // The back face is made visible before it flips in; the unselected branch
                    // leaves visibility as it was.
                    layout_back.setVisibility(View.VISIBLE);
                    mLeftOutSet.setTarget(layout_front);
                    mLeftInSet.setTarget(layout_back);
                    mLeftOutSet.start();
                    mLeftInSet.start();
                    break;
            }
        }
        return convertView;
    }
}
