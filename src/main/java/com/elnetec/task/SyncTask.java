/*
 * Reads the XmppClient roster and rebuilds two shared sets from it. Entries subscribed both ways
 * go into ElneTecApplication.friendIds, and entries with a pending outgoing subscription go into
 * sentIds. Both sets are first filled as fresh local sets, then swapped in under each target set's
 * own lock. Only after both swaps is ACTION_ROSTER_CHANGED broadcast.
 */
package com.elnetec.task;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.ElneTecApplication;
import com.elnetec.callback.TaskCallback;
import com.elnetec.tasks.ApiTask;
import com.elnetec.utils.JidUtils;
import com.elnetec.xmpp.XmppClient;

import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

import java.util.HashSet;
import java.util.Set;

/**
 * Brings the app's friend sets up to date with the XMPP roster, where friendships live: friends
 * (ElneTecApplication.friendIds, which the app uses as the friend set) are the entries subscribed
 * both ways; sent requests (sentIds) the entries still waiting for the other user's answer.
 * Incoming requests and blocks are kept up to date by XmppClient as they arrive. While not
 * signed in nothing changes. Then com.elnetec.ACTION_ROSTER_CHANGED is broadcast so badges and
 * lists refresh. The result is the number of friends.
 */
public class SyncTask extends ApiTask<Void, Integer> {

    public SyncTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Integer call(Void... params) throws Exception {
        Set<RosterEntry> entries = XmppClient.getInstance(context).getRosterEntries();
        // A null roster leaves both sets untouched, sends no broadcast and just reports the
        // current friend count.
        if (entries == null) {
            return ElneTecApplication.friendIds.size();
        }
        Set<String> friends = new HashSet<>();
        Set<String> sent = new HashSet<>();
        for (RosterEntry entry : entries) {
            // Ids are the username part of each roster jid, so entries that share a username
            // collapse into one id in the sets.
            String id = JidUtils.getUsername(entry.getUser());
            if (entry.getType() == RosterPacket.ItemType.both) {
                friends.add(id);
            } else if (entry.getStatus() == RosterPacket.ItemStatus.subscribe) {
                sent.add(id);
            }
        }
        replace(ElneTecApplication.friendIds, friends);
        replace(ElneTecApplication.sentIds, sent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elnetec.ACTION_ROSTER_CHANGED"));
        return friends.size();
    }

    /**
     * Clears and refills the set while holding its monitor, so readers that lock the same set
     * never see it half rebuilt; readers that don't lock can.
     */
    private static void replace(Set<String> target, Set<String> ids) {
        synchronized (target) {
            target.clear();
            target.addAll(ids);
        }
    }
}
