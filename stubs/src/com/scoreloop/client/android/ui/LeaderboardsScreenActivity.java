// Stand-in for the Scoreloop SDK, a score service that is not rebuilt here: scores are kept in memory for this run.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** the leaderboard screen: the kept scores, best first */
public class LeaderboardsScreenActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Score> scores = Session.getCurrentSession().getScores();
        Collections.sort(scores, new Comparator<Score>() {
            public int compare(Score a, Score b) {
                return b.getResult().compareTo(a.getResult());
            }
        });
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        List<String> lines = new ArrayList<String>();
        for (Score s : scores) lines.add((lines.size() + 1) + ".  " + nf.format(s.getResult()));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
        setContentView(list);
    }
}
