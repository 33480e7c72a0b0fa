/*
 * Keeps the user's drafts in a static in-memory list and persists that list to the private file
 * "elmetia_drafts" as a version int, a count and one UTF JSON string per draft. loadDrafts fills
 * the list from the file, while saveDraft and removeDraft change it and call saveDrafts, which
 * writes on the work executor. A draft saveDraft has not seen before also goes into pendingDrafts,
 * which updatePendingStatus turns into the badge state. A static observer saves on activity pause
 * and empties pendingDrafts when the badge is reported as cleared.
 */
package com.elmetia.publish;

import android.content.Context;
import android.os.Handler;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.model.Topic;
import com.elmetia.support.ToastUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DraftHelper{

	public static List<DraftTopic> drafts=Collections.synchronizedList(new ArrayList<DraftTopic>());
	public static List<DraftTopic> getDrafts(){
		return drafts;
	}
	
	/**
	 * Loads on the work executor and, when a handler is given, posts the resulting list to it as a
	 * message with what set to 99000.
	 */
	public static void loadDraftsAsync(final Context context,final Handler callback){
		ToastUtil.getWorkExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				// loadDrafts returns the same list object it fills, so this assignment keeps the
				// existing list.
				drafts=loadDrafts(context); 
				if(callback!=null){
					callback.obtainMessage(99000, drafts).sendToTarget();
				}
			}
		});
	}
	
	public synchronized static List<DraftTopic> loadDrafts(Context context){
		try {
			// Cleared first, so a missing or unreadable file leaves an empty list; any exception
			// is logged and whatever was read up to then is returned.
			drafts.clear();
			DataInputStream stream=new DataInputStream(context.openFileInput("elmetia_drafts"));
			int version=stream.readInt();
			// Only format version 1 is read; any other version yields an empty list.
			if(version==1){
				int size=stream.readInt();
				for(int i=0;i<size;i++){
					DraftTopic draft=new DraftTopic();
					String raw=stream.readUTF();
					draft.fromJSON(null, raw);
					drafts.add(draft);
				}
			}
			stream.close();
		} catch (Exception e) {
			KTLog.d("KTDraftManager", "", e);
		}
		return drafts;
	}
	
	/**
	 * The context check and the scheduling run under the class lock, but the write itself runs
	 * later on the executor and iterates the live list.
	 */
	public synchronized static void saveDrafts(final Context context){
		if(context==null){
			return;
		}
		ToastUtil.getWorkExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					for(DraftTopic draft:drafts){
						// Each draft's images are compressed to cache before the file is written;
						// an exception there skips the write for this run.
						draft.saveImages();
					}
					// Mode 0 is private mode and truncates the file, so each save rewrites every
					// draft.
					DataOutputStream stream=new DataOutputStream(context.openFileOutput("elmetia_drafts", 0));
					stream.writeInt(1);
					stream.writeInt(drafts.size());
					for(DraftTopic draft:drafts){
						stream.writeUTF(draft.getLabel());
					}
					stream.flush();
					stream.close();
				} catch (Exception e) {
					KTLog.d("KTDraftManager", "", e);
				}
			}
		});
		
	}
	
	/**
	 * Matches by id and removes the first match only; an unknown id changes nothing and triggers
	 * no save.
	 */
	public synchronized static void removeDraft(Context context,long id){
		DraftTopic removeDraft=null;
		for(DraftTopic draft:drafts){
			if(draft.id==id){
				removeDraft=draft;
				break;
			}
		}
		if(removeDraft!=null){
			drafts.remove(removeDraft);
			saveDrafts(context);
		}
	}
	
	public synchronized static DraftTopic createTextDraft(Context context)
	{
		DraftTopic newDraft = new DraftTopic();
		newDraft.type = 0;
		// A new draft has no title, content or images, so saveDraft does not store it; it is only
		// listed once it is saved again with content.
		saveDraft(context, newDraft);
		return newDraft;
	}
	
	public synchronized static DraftTopic createTopicDraft(Context context,Topic topic)
	{
		DraftTopic newDraft = new DraftTopic();
		newDraft.type = 1;
		newDraft.originalTopic = topic;
		saveDraft(context, newDraft);
		return newDraft;
	}
	
	public synchronized static void saveDraft(Context context,DraftTopic draft)
	{
		if (null != draft)
		{
            // Empty drafts are removed instead of stored, so clearing a draft's text and images
            // deletes it from the list and the file.
            boolean isNewTaskEmpty=draft.isEmpty();
            if(!isNewTaskEmpty){
            	boolean draftExists=false;
            	for(DraftTopic oldDraft:drafts){
            		if(oldDraft.id==draft.id){
            			draftExists=true;
            			break;
            		}
            	}
            	// Either way the draft ends up at index 0, keeping the list ordered by most recent
            	// save; only ids not already listed are queued as pending.
            	if(draftExists){
            		DraftTopic self=draft;
            		drafts.remove(self);
            	}else{
            		pendingDrafts.add(draft);
            	}
				drafts.add(0,draft);
            	saveDrafts(context);
            }else{
            	removeDraft(context, draft.id);
            }
            // Runs for every non-null draft, including emptied ones, so the badge is recomputed on
            // each save.
            updatePendingStatus(true);
		}
	}
	
	public static List<DraftTopic> pendingDrafts=Collections.synchronizedList(new ArrayList<DraftTopic>());
	
	// 512 is the badge key for draft status
	public static boolean updatePendingStatus(boolean listPendingOnly){
		// With listPendingOnly set, only a pending draft with status 0 turns the badge on;
		// otherwise any pending draft does. An empty pendingDrafts turns it off and returns false.
		for(DraftTopic draft:pendingDrafts){
			if(listPendingOnly){
				if(listPendingOnly&&draft.status==0){
					Badges.setBadge(512, true);
					return true;
				}
			}else{
				Badges.setBadge(512, true);
				return true;
			}
		}
		Badges.setBadge(512, false);
		return false;
	}
	
	static{
		Observer acitvityNotifyObserver=new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				// Registered once, when the class is first initialized; events are ignored until
				// AppConfig is initialized.
				if(AppConfig.initialized&&data!=null&&data instanceof Notification){
					Notification notification=(Notification)data;
					if(notification.matchesName("kt.activity.pause")){
						saveDrafts(AppContext.getContext());
					}else if(notification.matchesName("kt.mainwindow.open")){
						
					}else if(notification.matchesName("kt.newmsgstatus.changed")){
						// A status change for key 512 with arg2 of zero or less drops all pending
						// drafts.
						if(notification.arg1==512&&notification.arg2<=0){
							pendingDrafts.clear();
						}
					}
				}
			}
		};
		NotificationCenter.addObserver(acitvityNotifyObserver, "kt.activity.pause");
		NotificationCenter.addObserver(acitvityNotifyObserver, "kt.mainwindow.open");
		NotificationCenter.addObserver(acitvityNotifyObserver, "kt.newmsgstatus.changed");
	}
}
