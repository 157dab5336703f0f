/*
 * Renders each Details row in one of two layouts, chosen per item by getLayout(). When true, a
 * channel row shows team one as the name with its image, team two as the description, the league
 * and the left-top info. Otherwise the match row shows both teams with images, league, status,
 * center info at a server-given font size, bottom info and right-top info. Images are loaded from
 * URLs with Picasso.
 */
package com.miritro.livesports.ui.home;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritro.livesports.R;
import com.miritro.livesports.model.Details;
import com.squareup.picasso.Picasso;

import java.util.List;

class MyAdapter extends ArrayAdapter<Details> {

    Context context;
    /**
     * The same list object the fragment passed in; LoadMore appends to it and then builds a new
     * adapter over it.
     */
    List<Details> items;

    public MyAdapter(Context context, List<Details> items) {
        // The layout given to the superclass is not used for rows, since getView inflates its own.
        super(context, R.layout.row, items);

        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated each time; convertView is not reused.

        View v;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The row type can differ per item, which is one reason getView inflates fresh.
        if(items.get(position).getLayout()){
            v = inflater.inflate(R.layout.channel_row, parent, false);

            TextView channelName = v.findViewById(R.id.channelName);
            TextView channelDesc = v.findViewById(R.id.channelDesc);
            ImageView channelImage = v.findViewById(R.id.channelImage);
            TextView channelType = v.findViewById(R.id.channelType);

            TextView matchStatus = v.findViewById(R.id.matchStatus);
            TextView rightTopInfo = v.findViewById(R.id.rightTopInfo);
            TextView btmInfo = v.findViewById(R.id.btmInfo);

            channelName.setText(items.get(position).getTeamOne());
            //Load Image from Url
            Picasso.with(getContext()).load(items.get(position).getTeamOneImage()).into(channelImage);
            channelDesc.setText(items.get(position).getTeamTwo());
            channelType.setText(items.get(position).getLeague());

            matchStatus.setText(items.get(position).getLeftTopInfo());

        }else{

            v = inflater.inflate(R.layout.row, parent, false);

            TextView teamOneLabel = v.findViewById(R.id.teamOneLabel);
            ImageView teamOneImg = v.findViewById(R.id.teamOneImg);
            TextView teamTwoLabel = v.findViewById(R.id.teamTwoLabel);
            ImageView teamTwoImg = v.findViewById(R.id.teamTwoImg);
            TextView leagueLabel = v.findViewById(R.id.leagueLabel);
            TextView matchStatus = v.findViewById(R.id.matchStatus);
            TextView matchInfo = v.findViewById(R.id.matchInfo);
            TextView rightTopInfo = v.findViewById(R.id.rightTopInfo);
            TextView btmInfo = v.findViewById(R.id.btmInfo);
            teamOneLabel.setText(items.get(position).getTeamOne());
            Picasso.with(getContext()).load(items.get(position).getTeamOneImage()).into(teamOneImg);

            teamTwoLabel.setText(items.get(position).getTeamTwo());
            Picasso.with(getContext()).load(items.get(position).getTeamTwoImage()).into(teamTwoImg);

            leagueLabel.setText(items.get(position).getLeague());
            matchStatus.setText(items.get(position).getLeftTopInfo());
            // A font size of 0 means none was sent and falls back to 30 sp; a value of 18 gives 18
            // sp.
            if(items.get(position).getMatchInfoFontSize() != 0){
                matchInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP,items.get(position).getMatchInfoFontSize());
            }else{
                matchInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            }
            matchInfo.setText(items.get(position).getCenterInfo());

            btmInfo.setText(items.get(position).getBottomInfo());
            // A null or empty right-top info shows a fixed placeholder character instead.
            if(items.get(position).getRightTopInfo() != null && !items.get(position).getRightTopInfo().isEmpty()){
                rightTopInfo.setText(items.get(position).getRightTopInfo());
            }else{
                rightTopInfo.setText("\u2605");
            }
        }

        return v;
    }
}
