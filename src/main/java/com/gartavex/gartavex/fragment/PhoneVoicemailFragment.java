/*
 * Shows a paged voicemail list in which each row has a play button and a transcription panel;
 * playHolder marks the one row that is open and follows playback. Audio goes through
 * MediaPlayerService, which playAudio starts and binds on the first play. Once connected, the
 * service's state and progress LiveData drive the open row's button. Two flags track binding:
 * audioPlayerBindCalled is set when a bind is requested and cleared after unbinding in onDestroy,
 * and audioPlayerBound is set only while a connection is live. A long press opens an action sheet
 * to delete, copy or call; paging and the empty label work through testAtLast as on the
 * recent-calls screen.
 */
package com.gartavex.gartavex.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.PhoneVoicemailModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.rpn.CallRecord;
import com.gartavex.gartavex.listadapter.PhoneRecentCallsAdapter;
import com.gartavex.gartavex.listadapter.viewholders.PhoneVoicemailViewHolder;
import com.gartavex.gartavex.service.MediaPlayerService;
import com.gartavex.gartavex.utils.ClientContact;
import com.gartavex.gartavex.view.VoicemailPlayButton;
import com.gartavex.gartavex.view.phonenumber.PhoneFormatUtils;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

public class PhoneVoicemailFragment extends BaseFragment {
    private PhoneVoicemailModel model;
    private ClientContact clientContact;

    private View rootView;
    private RecyclerView listView;
    private Layout listViewManager;
    private PhoneRecentCallsAdapter listViewAdapter;
    /**
     * The row whose transcription is shown and whose button mirrors playback; null when no row is
     * open.
     */
    private PhoneVoicemailViewHolder playHolder;

    private LabelView noCallsFound;

    /**
     * Saved in onSaveInstanceState but not restored, since the binding ends with the old instance.
     * audioPlayer and serviceConnection are not kept and start as null again.
     */
    private boolean audioPlayerBound = false;
    private MediaPlayerService audioPlayer = null;
    /**
     * Replaced on each onCreateView so its observers use the current view's lifecycle owner.
     */
    private ServiceConnection serviceConnection = null;
    /**
     * Tells onCreateView and onDestroy whether a bind exists that must be undone, since
     * unbindService on a connection that was never bound throws IllegalArgumentException.
     */
    private boolean audioPlayerBindCalled = false;

    //region Fragment
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts each fragment instance as not bound, whatever a saved state held.
        audioPlayerBound = false;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phone_voicemail, null);

        listView = rootView.findViewById(R.id.listView);

        noCallsFound = rootView.findViewById(R.id.noCallsFound);
        noCallsFound.setVisibility(View.GONE);

        model = new ViewModelProvider(this).get(PhoneVoicemailModel.class);
        addFailureObserver(model);
        listView.setHasFixedSize(true);
        listViewManager = new Layout(getContext());
        listView.setLayoutManager(listViewManager);
        listViewAdapter = new PhoneRecentCallsAdapter();
        // Voicemail mode is what makes the handlers below safe to cast each holder to
        // PhoneVoicemailViewHolder.
        listViewAdapter.handleVoicemail(true);
        listView.setAdapter(listViewAdapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                testAtLast();
            }
        });

        listViewAdapter.setOnItemClick(new PhoneRecentCallsAdapter.OnItemClickHandler() {
            @Override public void onClickItem(RecyclerView.ViewHolder holder, CallRecord record) {
                PhoneVoicemailViewHolder vmholder = (PhoneVoicemailViewHolder) holder;
                VoicemailPlayButton vmbutton = vmholder.playButton;

                // Tapping another row stops playback, resets the old row and opens the new one;
                // tapping the open row stops playback and closes it, leaving no open row.
                if (playHolder != vmholder) {
                    if (playHolder != null) {
                        // audioPlayer is null until the first connection, so stopMedia is called
                        // only while bound.
                        if (audioPlayerBound) {
                            audioPlayer.stopMedia();
                        }
                        playHolder.playButton.setPlay(false);
                        playHolder.playButton.setProgress(0);
                        playHolder.transcriptionLayout.setVisibility(View.GONE);
                    }
                    playHolder = vmholder;
                    playHolder.transcriptionLayout.setVisibility(View.VISIBLE);
                    playHolder.transcriptionLayout.invalidate();
                } else {
                    if (audioPlayerBound) {
                        audioPlayer.stopMedia();
                    }
                    playHolder.playButton.setPlay(false);
                    playHolder.playButton.setProgress(0);
                    playHolder.transcriptionLayout.setVisibility(View.GONE);
                    playHolder = null;
                }
            }
        });

        listViewAdapter.setOnLongClick(new PhoneRecentCallsAdapter.OnLongClickHandler() {
            @Override public void onLongClick(RecyclerView.ViewHolder holder, CallRecord record) {
                doCall(record);
            }
        });

        listViewAdapter.setOnPlayClick(new PhoneRecentCallsAdapter.OnPlayClickHandler() {
            @Override public void onClickPlay(RecyclerView.ViewHolder holder, CallRecord record) {
                PhoneVoicemailViewHolder vmholder = (PhoneVoicemailViewHolder) holder;
                VoicemailPlayButton vmbutton = vmholder.playButton;

                // Only a bound player and the already open row can toggle. PLAYING pauses, PAUSED
                // resumes, and any other state restarts the recording, including null when no
                // state has been posted yet.
                if (audioPlayerBound && playHolder == vmholder) {
                    MediaPlayerService.State val = audioPlayer.getStateLiveData().getValue();
                    if (val == MediaPlayerService.State.PLAYING) {
                        audioPlayer.pauseMedia();
                    } else if (val == MediaPlayerService.State.PAUSED) {
                        audioPlayer.resumeMedia();
                    } else {
                        playAudio(record.voicemail.recordingUrl);
                    }
                } else {
                    // The previous row's UI is reset without calling stopMedia; playAudio below
                    // hands the new recording to the service.
                    if (playHolder != null) {
                        playHolder.playButton.setPlay(false);
                        playHolder.playButton.setProgress(0);
                        playHolder.transcriptionLayout.setVisibility(View.GONE);
                    }
                    playHolder = vmholder;
                    playHolder.transcriptionLayout.setVisibility(View.VISIBLE);
                    playHolder.transcriptionLayout.invalidate();

                    playAudio(record.voicemail.recordingUrl);
                }
            }
        });

        listViewAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                super.onChanged();
                testAtLast();
            }
        });

        model.getCallLogLiveData().observe(getViewLifecycleOwner(), data -> updateCallList(data));
        updateCallList(model.getCallLogLiveData().getValue());

        model.runNetworkRequest();

        model.getUserProfileLiveData().observe(getViewLifecycleOwner(), data -> updateUserProfile(data));
        updateUserProfile(model.getUserProfileLiveData().getValue());

        // The previous connection is kept so it can be unbound after the replacement is built.
        ServiceConnection oldConnection = serviceConnection;
        serviceConnection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName className, IBinder service) {
                // Bound to MediaPlayerService; cast the IBinder and get the service instance
                MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
                audioPlayer = binder.getService();
                // Set only here, so the bound branches in the click handlers never run before
                // audioPlayer is assigned.
                audioPlayerBound = true;

                audioPlayer.getMediaFileLiveData().observe(getViewLifecycleOwner(), val -> {
                });
                // Only PLAYING shows the playing look; paused, stopped or any other state shows
                // the button as not playing.
                audioPlayer.getStateLiveData().observe(getViewLifecycleOwner(), val -> {
                    if (playHolder != null) {
                        if (val == MediaPlayerService.State.PLAYING) {
                            playHolder.playButton.setPlay(true);
                        } else {
                            playHolder.playButton.setPlay(false);
                        }
                    }
                });
                audioPlayer.getProgressLiveData().observe(getViewLifecycleOwner(), val -> {
                    if (playHolder != null) {
                        playHolder.playButton.setProgress(val);
                    }
                });
            }

            @Override public void onServiceDisconnected(ComponentName className) {
                // The observers are removed but audioPlayer keeps its last reference; the false
                // flag keeps the click handlers from using it.
                audioPlayerBound = false;
                if (audioPlayer != null) {
                    audioPlayer.getMediaFileLiveData().removeObservers(getViewLifecycleOwner());
                    audioPlayer.getProgressLiveData().removeObservers(getViewLifecycleOwner());
                    audioPlayer.getStateLiveData().removeObservers(getViewLifecycleOwner());
                }
            }
        };

        // Rebinding happens only when an earlier view made a bind, such as when the view is
        // recreated for the same fragment. The old binding is swapped for the new connection so
        // the progress and state observers attach to the current view. On the first view
        // serviceConnection is still null and no bind happens here; the first bind comes from
        // playAudio.
        if (oldConnection != null && audioPlayerBindCalled) {
            getActivity().unbindService(oldConnection);
            getActivity().bindService(new Intent(getActivity(), MediaPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }

        return rootView;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The flag guard prevents an unbind without a matching bind.
        if (audioPlayerBindCalled) {
            // Unbinding alone does not end a started service, so stopService is also called to
            // stop it.
            getActivity().unbindService(serviceConnection);
            audioPlayerBindCalled = false;
            getActivity().stopService(new Intent(getActivity(), MediaPlayerService.class));
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("audioPlayerBound", audioPlayerBound);
        super.onSaveInstanceState(outState);
    }

    private void playAudio(String media) {
        // When not bound, the service is started with the media extra and then bound with the same
        // intent. audioPlayerBound stays false until onServiceConnected runs, so a second play in
        // that gap takes this branch again.
        if (!audioPlayerBound) {
            Intent startIntent = new Intent(getActivity(), MediaPlayerService.class);
            startIntent.putExtra("media", media);
            getActivity().startService(startIntent);
            getActivity().bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            audioPlayerBindCalled = true;
        } else {
            // When already bound, the new recording is sent as a PLAY_NEW_AUDIO broadcast, limited
            // by setPackage to this app's package.
            Intent playIntent = new Intent(MediaPlayerService.PLAY_NEW_AUDIO);
            playIntent.putExtra("media", media);
            playIntent.setPackage(MainApplication.getPackage());
            getActivity().sendBroadcast(playIntent);
        }
    }

    private void testAtLast() {
        // Same paging rule as the recent-calls list: with 20 records the next page is requested
        // once position 20 or later is visible, and -1 for an empty list requests nothing.
        if (listViewManager.findLastVisibleItemPosition() >= listViewAdapter.getRecordCount()) {
            model.loadNextPage();
        }
        if (listViewAdapter.getItemCount() == 0) {
            noCallsFound.setVisibility(View.VISIBLE);
        } else {
            noCallsFound.setVisibility(View.GONE);
        }
    }

    private void updateUserProfile(UserProfile data) {
        if (data != null) {
            // The helper is created once, from the first non-null profile.
            if (clientContact == null) {
                clientContact = new ClientContact((BaseNetworkActivity) getActivity());
                clientContact.setHostProfile(model.getUserProfileLiveData().getValue());
            }
        }
    }

    private void updateCallList(PhoneVoicemailModel.PageData data) {
        if (data == null) {
            return;
        }
        // Passes true while the page is not at the end, so the adapter knows more voicemail may
        // follow.
        listViewAdapter.updateList(data.data, !data.atEnd);
    }

    private void doCall(CallRecord cr) {
        ActionSheetBuilder builder = new ActionSheetBuilder((AppCompatActivity) getActivity());
        String phone = cr.getReturnNumber();
        String phoneFormatted = PhoneFormatUtils.formatE164(phone);
        if (cr.callerID != null && !cr.callerID.isEmpty()) {
            builder.setTitle(cr.callerID);
            builder.setSubtitle(phoneFormatted);
        } else {
            builder.setTitle(phoneFormatted);
        }

        // Delete is added before copy and call and marked destructive; the removal itself goes
        // through the model.
        builder.addDestructiveButton(R.string.action_button_delete_voicemail, new ActionSheetBuilder.OnClickListener() {
            @Override public void onClick() {
                model.deleteCall(cr);
            }
        });

        builder.addButton(R.string.action_button_copy_number, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Phone Number", phone);
                clipboard.setPrimaryClip(clip);

                Properties props = new Properties();
                props.putValue("number", phone);
                analyticsTrack("Host Recent Calls - Copy", props);

                Toast toast = Toast.makeText(getActivity(), R.string.rpn_number_copied, Toast.LENGTH_LONG);
                toast.show();
            }
        });

        builder.addButton(R.string.action_button_call_number, new ActionSheetBuilder.OnClickListener() {
            @Override public void onClick() {
                callNumber(cr);
            }
        });

        builder.setCancelButton(R.string.button_cancel, null);
        builder.show();
    }

    private void callNumber(CallRecord cr) {
        // Without the contact helper the call is dropped; the analytics events reuse the
        // recent-calls event names.
        if (clientContact == null) {
            return;
        }
        String phone = cr.getReturnNumber();

        Properties props = new Properties();
        props.putValue("number", phone);
        analyticsTrack("Host Recent Calls - Call", props);

        clientContact.startPhoneCallWithNumber(phone);
    }
    //endregion

    //region Classes
    private static class Layout extends LinearLayoutManager {
        public Layout(Context context) {
            super(context);
        }
    }
    //endregion
}
