/*
 * Chat screen for a work-order conversation. When the shared chat service reports that it is
 * running, finishStartup chooses client or host mode from the intent extras and the profile, then
 * asks the activity-scoped ChatViewModel to start a channel. The fragment follows the model's live
 * data for the self profile, work order, channel and participants, and each change funnels into
 * rebuildMessageList. That method renders only once all four values are present, and it reuses one
 * ChatMessageBuilder to turn channel messages into adapter rows. A pusher subscription per work
 * order reloads participants, while sending and media results are delegated to a
 * ChatMessageSender.
 */
package com.gartavex.gartavex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ChatViewModel;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.ChatActivity;
import com.gartavex.gartavex.activity.ChatParticipantsActivity;
import com.gartavex.gartavex.activity.ImageBrowserActivity;
import com.gartavex.gartavex.data.Participants;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.listadapter.ChatListAdapter;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.chat.ChannelData;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.twilio.chat.ChatMessageBuilder;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.ChatMessageSender;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.PusherCore;
import com.gartavex.gartavex.utils.Transfer;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.HorizontalProgress;

import java.io.File;

public class ChatFragment extends BaseFragment {

	/**
	 * This comes from the activity's ViewModelProvider, so the hosting activity shares it and it
	 * outlives a recreated view.
	 */
	private ChatViewModel model;

	/**
	 * A new receiver is created in each onResume and unregistered in onPause.
	 */
	private BroadcastReceiver themeReceiver;
	private ChatListAdapter listViewAdapter;
	private LinearLayoutManager listViewManager;
	/**
	 * The builder is created on the first complete rebuild and reused after that. Its work order
	 * and profile stay those of that first build; only participants are refreshed later.
	 */
	private ChatMessageBuilder chatBuilder;

	private boolean isClient;
	/**
	 * True when the intent carried no work order ID. It decides which participant count the
	 * subtitle uses.
	 */
	private boolean chatStatusAsClient;
	private PusherCore.Subscription pusherSubscription;
	/**
	 * Keeps finishStartup from starting the channel twice when the running flag is observed more
	 * than once.
	 */
	private boolean didStartRunning;

	private View chatHeader;
	private View arrow;
	private LabelView subtitle;
	private ProgressBar progressBar;
	private HorizontalProgress uploadProgress;
	private RecyclerView listView;
	private View cameraButton;
	private EditText messageText;
	private ChatMessageSender chatSender;
	private LabelView noMessages;
	private ViewGroup messageView;
	private LabelView errorMessages;
	/**
	 * Header height is measured on the first layout where the header has a size. Zero means it has
	 * not been measured yet.
	 */
	private int chatHeaderHeight;
	/**
	 * Main-thread handler that defers header visibility changes until after the layout callback.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private File media;

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_chat, null);
		subtitle = mainView.findViewById(R.id.subtitle);
		progressBar = mainView.findViewById(R.id.progressBar);
		uploadProgress = mainView.findViewById(R.id.uploadProgress);

		noMessages = mainView.findViewById(R.id.nochat);
		noMessages.setVisibility(View.GONE);
		errorMessages = mainView.findViewById(R.id.errorchat);
		errorMessages.setVisibility(View.GONE);
		messageView = mainView.findViewById(R.id.message);
		chatHeader = mainView.findViewById(R.id.titleContents);
		cameraButton = mainView.findViewById(R.id.cameraButton);
		messageText = mainView.findViewById(R.id.messageText);
		arrow = mainView.findViewById(R.id.arrow);
		// The arrow stays hidden and the subtitle stays empty until participant data arrives.
		arrow.setVisibility(View.INVISIBLE);
		subtitle.setText("");
		mainView.findViewById(R.id.titleContents).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startParticipantsActivity();
			}
		});

		// The sender drives the upload progress, camera button and text field, and calls back into
		// this fragment to scroll after sending.
		chatSender = new ChatMessageSender((BaseActivity) getActivity(),
				uploadProgress, cameraButton, messageText) {
			@Override
			public void scrollToBottom() {
				ChatFragment.this.scrollToBottom();
			}
		};

		listView = mainView.findViewById(R.id.listView);
		listViewManager = new LinearLayoutManager(getContext());
		// Stacking from the end keeps a short conversation anchored at the bottom of the list.
		listViewManager.setStackFromEnd(true);
		listView.setLayoutManager(listViewManager);
		listViewAdapter = new ChatListAdapter();
		listView.setAdapter(listViewAdapter);
		listViewAdapter.setOnItemClickHandler(new ChatListAdapter.OnItemClickHandler() {
			@Override
			public void onClickItem(ChatListAdapter.ClickEvent event) {
				doClickItem(event);
			}
		});

		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v,
									   int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The header reports height zero before its first layout. Until a real height is
				// known, the keyboard check is skipped.
				if (chatHeaderHeight == 0) {
					chatHeaderHeight = chatHeader.getHeight();
				}
				if (chatHeaderHeight == 0) {
					return;
				}

				// Hide or show the top panel depending on whether a keyboard is visible
				int width = (right - left) / 2;
				int height = bottom - top;
				// When the header is gone, the list has grown by the header's height, so that
				// height is subtracted to compare like with like. Example: width 1080 gives 540; a
				// 900-tall list with a 200 header gives 700, so the header shows. A 600-tall list
				// (keyboard up) gives 400, below 540, so it stays hidden.
				if (chatHeader.getVisibility() == View.GONE) {
					height -= chatHeaderHeight;
				}
				final int lambdaWidth = width;
				final int lambdaHeight = height;
				// The visibility change is posted rather than applied inside onLayoutChange, so it
				// is not made during the layout pass that reported it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (lambdaWidth > lambdaHeight) {
							chatHeader.setVisibility(View.GONE);
						} else {
							chatHeader.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});

		// Participant-update notifications reload the list only once the model has been obtained.
		NotificationCenter.shared.addObserver(this, "CHAT_UPDATE_PARTICIPANTS",
				new NotificationCenter.Callback() {
			@Override
			public void notify(NotificationCenter.Notification notification) {
				if (model != null)
					model.loadParticipants();
			}
		});

		// Activity scope lets a recreated view reattach to state that has already loaded.
		model = new ViewModelProvider(getActivity()).get(ChatViewModel.class);
		addFailureObserver(model);

		model.getChatChannelStartFailure().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean b) {
				startFailure(b);
			}
		});
		// Each observed value is also applied once right away, so state already in the shared
		// model renders without waiting for a change. The same pattern follows for every live
		// value below.
		startFailure(model.getChatChannelStartFailure().getValue());

		model.getSelfLiveData().observe(getViewLifecycleOwner(), new Observer<UserProfile>() {
			@Override
			public void onChanged(UserProfile p) {
				setUserProfile(p);
			}
		});
		setUserProfile(model.getSelfLiveData().getValue());

		model.getWorkOrderLiveData().observe(getViewLifecycleOwner(), new Observer<WorkOrderData>() {
			@Override
			public void onChanged(WorkOrderData w) {
				setWorkOrderData(w);
			}
		});
		setWorkOrderData(model.getWorkOrderLiveData().getValue());

		model.getChatChannelLiveData().observe(getViewLifecycleOwner(), new Observer<IChatChannel>() {
			@Override
			public void onChanged(IChatChannel c) {
				startChatChannel(c);
			}
		});
		startChatChannel(model.getChatChannelLiveData().getValue());

		model.getChannelDataLiveData().observe(getViewLifecycleOwner(), new Observer<ChannelData>() {
			@Override
			public void onChanged(ChannelData d) {
				updateChannelData(d);
			}
		});
		updateChannelData(model.getChannelDataLiveData().getValue());

		model.getParticipantLiveData().observe(getViewLifecycleOwner(), new Observer<Participants>() {
			@Override
			public void onChanged(Participants p) {
				updateParticipantList(p);
			}
		});
		updateParticipantList(model.getParticipantLiveData().getValue());

		Chat.shared.getChatIsRunning().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean running) {
				finishStartup(running);
			}
		});

		// finishStartup sees the current running flag and every later change. didStartRunning
		// makes sure only the first true value starts the chat.
		finishStartup(Chat.shared.getChatIsRunning().getValue());

		return mainView;
	}

	@Override
	public void onDestroy() {
		// The subscription is closed before the sender is destroyed; the view-bound observers are
		// cleared with the view lifecycle.
		closePusherChannel();
		chatSender.onDestroy();

		super.onDestroy();
	}

	private void setUserProfile(UserProfile p) {

	}

	private void setWorkOrderData(WorkOrderData w) {
		if (w == null)
			return;

		// Every non-null work order value closes the previous subscription and opens a new one.
		// The latest one is unsubscribed in closePusherChannel.
		closePusherChannel();
		// The channel name embeds the work order ID. For example, ID 42 gives
		// work-order-42-conversation-participant-event-channel.
		final String channelID = "work-order-" + w.getId() + "-conversation-participant-event-channel";
		pusherSubscription = PusherCore.shared.subscribeWithChannelID(channelID);
		// Each event delivered to this subscription reloads participants through the model.
		pusherSubscription.subscribe(null, (event) -> {
			model.loadParticipants();
		});
	}

	private void startFailure(Boolean failed) {
		// Null and false both do nothing. Only a true failure flag shows the dialog.
		if (failed == null || !failed )
			return;
		Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.error_chat_startup_title);
		builder.setMessage(R.string.error_chat_startup_message);
		builder.setNegativeButton(R.string.error_startup_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only a dedicated ChatActivity is finished. When the fragment is hosted
				// elsewhere, the button just dismisses the dialog.
				if (activity instanceof ChatActivity) {
					activity.finish();
				}
			}
		});
		builder.show();
	}

	private void finishStartup(Boolean isRunning) {
		if (isRunning == null || !isRunning) {
			return;
		}
		if (didStartRunning)
			return;
		didStartRunning = true;

		Bundle extras = getActivity().getIntent().getExtras();
		// -1 is the "no work order" value; it covers both missing extras and a missing key.
		int workOrderID = -1;
		if (extras != null) {
			workOrderID = extras.getInt("workOrderID", -1);
		}
		if (workOrderID == -1) {
			// Create or re-open the client chat
			chatStatusAsClient = true;
			// A client starts its own chat directly. Any other user must first find the client's
			// work order.
			if (ProfileStore.shared.isClient()) {
				isClient = true;
				model.startAsClient();
			} else {
				isClient = false;
				// If the lookup fails, a toast appears and the chat stays unstarted.
				// didStartRunning is already set, so finishStartup will not try again.
				ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
					@Override
					public void failure(NetworkError error) {
						Toast.makeText(ChatFragment.this.getContext(), "Unable to set up chat",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void success(WorkOrderDetail detail) {
						model.startAsHost(detail.getId());
					}
				});
			}
		} else {
			// Open the host chat associated with a work order
			chatStatusAsClient = false;
			isClient = false;
			// The key is known to be present here because the lookup above did not return -1.
			model.startAsHost(extras.getInt("workOrderID"));
		}
	}

	private void closePusherChannel() {
		// Clearing the field makes repeated calls from setWorkOrderData and onDestroy harmless.
		if (pusherSubscription != null) {
			pusherSubscription.unsubscribe();
			pusherSubscription = null;
		}
	}

	private void updateParticipantList(Participants p) {
		if (p == null)
			return;

		// The current user is excluded from the count, which then has a floor of one. Example: 3
		// active gives "you and 2" participants; 1 active gives 0, clamped to 1, which selects the
		// single-participant string.
		int participantCount = chatStatusAsClient?
				p.getActiveClientCount():p.getActiveCount();
		participantCount -= 1;

		if (participantCount < 1) {
			participantCount = 1;
		}
		String value;
		if (participantCount == 1) {
			value = getString(R.string.chat_one_participant);
		} else {
			value = getString(R.string.label_you_and) + " " +
					participantCount + " " + getString(R.string.chat_participants);
		}
		subtitle.setText(value);

		// The arrow appears once participants are known. The list is rebuilt because rendering
		// waits on participant data.
		arrow.setVisibility(View.VISIBLE);
		rebuildMessageList();
	}

	private void startParticipantsActivity() {
		// Does nothing until a work order has loaded, since the ID is needed for the extras.
		WorkOrderData workOrderData = model.getWorkOrderLiveData().getValue();
		if (workOrderData == null)
			return;
		int workOrderId = workOrderData.getId();
		Intent intent = new Intent(getActivity(), ChatParticipantsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("work_order_id", workOrderId);
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
	}

	private void updateChannelData(ChannelData d) {

	}

	@Override
	public void onPause() {
		if (model != null) {
			// Tell the chat channel is not listened to
			IChatChannel channel = model.getChatChannelLiveData().getValue();
			if (channel != null)
				channel.setListenedTo(false);
		}
		// The receiver registered in onResume is removed here, so theme broadcasts are not handled
		// while paused.
		Context context = getContext();
		if (context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(themeReceiver);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (model != null) {
			// Tell the chat channel is listened to
			IChatChannel channel = model.getChatChannelLiveData().getValue();
			if (channel != null) {
				// Resuming both flags the channel as listened to and marks its messages read.
				channel.setListenedTo(true);
				// TODO: Only do this when the UI is actually showing text?
				channel.markRead();
			}
		}

		themeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshChatViews();
			}
		};
		// Theme updates arrive as local broadcasts and only restyle the adapter's rows.
		IntentFilter themeFilter = new IntentFilter(Constants.UPDATETHEME);
		Context context = getContext();
		if (context != null) {
			LocalBroadcastManager.getInstance(context).registerReceiver(themeReceiver, themeFilter);
		}

		// In case there was a theme change while we were away
		refreshChatViews();

		super.onResume();
	}

	private void refreshChatViews() {
		listViewAdapter.updateThemes();
	}

	private void startChatChannel(IChatChannel channel) {
		if (channel == null) {
			return;
		}

		// The channel can arrive while the fragment is paused. In that case onResume sets the
		// listened flag later.
		if (this.isResumed()) {
			channel.setListenedTo(true);
		}

		chatSender.setChatChannel(channel);

		// Any change on the channel rebuilds the list, for as long as the view lifecycle is alive.
		channel.observe(getViewLifecycleOwner(), ()-> {
			rebuildMessageList();
		});

		channel.getChannelRunning().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean running) {
				setChannelRunning(running);
			}
		});
		// Applies the running state already present, since observe alone waits for a change.
		setChannelRunning(channel.getChannelRunning().getValue());

		channel.getMessageHorizon().observe(getViewLifecycleOwner(), new Observer<Long>() {
			@Override
			public void onChanged(Long horizon) {
				rebuildMessageList();
			}
		});
	}

	private void setChannelRunning(Boolean running) {
		// Only a true flag rebuilds the list and hides the spinner. Nothing here shows the spinner
		// again.
		if (running != null && running) {
			rebuildMessageList();
			progressBar.setVisibility(View.GONE);
		}
	}

	private void rebuildMessageList() {
		// This is the single rendering path. It returns early until channel, self profile, work
		// order and participants are all loaded.
		IChatChannel channel = model.getChatChannelLiveData().getValue();

		if (channel == null)
			return;
		UserProfile userProfile = model.getSelfLiveData().getValue();
		WorkOrderData workOrderData = model.getWorkOrderLiveData().getValue();
		if (workOrderData == null ||
				userProfile == null)
			return;

		Participants participants = model.getParticipantLiveData().getValue();
		if (participants == null)
			return;

		// The message horizon can be null. It is passed to the builder unchanged.
		Long horizon = channel.getMessageHorizon().getValue();

		boolean scrollToBottom = false;
		// The first build always scrolls to the newest message.
		if (chatBuilder == null) {
			chatBuilder = new ChatMessageBuilder(workOrderData, userProfile, participants);
			chatBuilder.setOnContentsUpdated(new ChatMessageBuilder.OnContentsUpdated() {
				@Override
				public void onUserUpdated() {
					rebuildMessageList();
				}

				@Override
				public void onLinksUpdated() {
					rebuildMessageList();
				}
			});
			scrollToBottom = true;
		} else {
			chatBuilder.setParticipants(participants);
			// XXX Should be some other way to find the bottom?
			int itemCount = listViewManager.findLastVisibleItemPosition();
			// The list auto-scrolls only when the user was already at the bottom or nothing is
			// laid out. Example: with 20 rows, a last visible position of 19 scrolls; a position
			// of 15 keeps the user's place.
			scrollToBottom = itemCount == -1 ||
					itemCount == chatBuilder.getRows().size() - 1;
		}

		// The update ID from the builder lets the adapter tie these rows to this particular
		// update.
		int updateID = chatBuilder.updateList(channel, horizon);
		listViewAdapter.setListContents(updateID, chatBuilder.getRows());

		// The empty-state label follows the row count on every rebuild.
		if (chatBuilder.getRows().size() == 0) {
			noMessages.setVisibility(View.VISIBLE);
		} else {
			noMessages.setVisibility(View.GONE);
		}

		if (scrollToBottom) {
			scrollToBottom();
		}

		// Every rebuild marks the channel read, including rebuilds caused by participant or
		// horizon changes.
		channel.markRead();
	}

	private void scrollToBottom() {
		int count = listViewAdapter.getItemCount();
		// Scrolling is skipped when the adapter is empty, because position count - 1 would be -1.
		if (count > 0) {
			listView.smoothScrollToPosition(count - 1);
		}
	}

	/**
	 * Activity results for gallery, photo and video are routed here and handled by the sender.
	 */
	public void handleGalleryResult(Intent data) {
		chatSender.handleGalleryResult(data);
	}

	public void handleTakePhotoResult(Intent data) {
		chatSender.handleTakePhotoResult(data);
	}

	public void handleTakeVideoResult(Intent data) {
		chatSender.handleTakeVideoResult(data);
	}

	private void doClickItem(ChatListAdapter.ClickEvent event) {
		if (event == null)
			return;

		if (event.type == ChatListAdapter.ClickEventType.Message) {
			IChatMessage message = event.message;
			// Clicks on message types other than image or video are ignored.
			byte messageType = message.getType();
			// Only media messages open the browser
			if (messageType == IChatMessage.TYPE_IMAGE || messageType == IChatMessage.TYPE_VIDEO) {
				// The chat client, the message and the channel are handed over through Transfer.
				// Only the string keys it returns travel in the bundle.
				String chatID = Transfer.shared.add(Chat.shared);
				String messageID = Transfer.shared.add(message);
				String channelID = Transfer.shared.add(model.getChatChannelLiveData().getValue());

				Intent intent = new Intent(getActivity(), ImageBrowserActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("clientID", chatID);
				bundle.putString("messageID", messageID);
				bundle.putString("channelID", channelID);
				intent.putExtras(bundle);
				getActivity().startActivity(intent);
			}
		} else if (event.type == ChatListAdapter.ClickEventType.Link) {
			// Link clicks open through the app's URL dispatcher, which receives the current
			// activity.
			URLDispatcher.shared.openURL(event.linkURL, getActivity());
		}
	}
}
