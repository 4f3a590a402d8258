package com.velsavan.bestdriver.v3.model;

import android.content.Context;

import com.velsavan.bestdriver.v3.a.FriendsScoresRequestTask;

import java.util.List;

/**
 * Passes the loaded scores and the context unchanged to the manager's applyScores.
 */
class TripEventForwarder implements FriendsScoresRequestTask.ScoresCallback {

    final VirtualDriversManager manager;

    TripEventForwarder(VirtualDriversManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScoresLoaded(List<FriendsScoresRequestTask.FriendsScore> scores, Context context) {
        manager.applyScores(scores, context);
    }
}
