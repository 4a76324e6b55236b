package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Main screen: the current user's chats (subSection 0) or the apps manager (subSection 3), with
 * the server's banners, the other active chats and the tab bars. It records the display metrics
 * the popups and image cache size themselves by.
 */
public class ActivityViewConvoList extends Activity
{
	/**
	 * Display width and height in pixels, and the display density in dpi, set when this screen
	 * starts. They stay 0 until then.
	 */
	public static int dwidth = 0;
	public static int dheight = 0;
	public static int pixels = 0;

	/**
	 * Server ids of the chats open in ActivityViewConvo.
	 */
	public static ArrayList<String> activeChats = new ArrayList<String>();

	Context ct;
	boolean skipHint = false;
	ListView chatList;
	LinearLayout banners;
	LinearLayout others;
	ChatAdapter adapter = new ChatAdapter();

	/**
	 * Leaving by the home key clears authorizedResume; skipHint stops this when the app itself
	 * starts another screen.
	 */
	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		if (!skipHint) SIMPBackgroundService.authorizedResume = false;
	}

	// Screen is off, close the list
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				finish();
			}
			catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
		}
	};

	// A chat, message or banner changed
	private final BroadcastReceiver onBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			redraw();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ct = this;
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			dwidth = metrics.widthPixels;
			dheight = metrics.heightPixels;
			pixels = metrics.densityDpi;

			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

			setContentView(R.layout.convolist);
			banners = (LinearLayout) findViewById(R.id.convolist_banners);
			others = (LinearLayout) findViewById(R.id.convolist_others);
			chatList = (ListView) findViewById(R.id.convolist_list);
			chatList.setAdapter(adapter);
			chatList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
				{
					Object item = adapter.data.get(pos);
					if (item instanceof ObjectApp) openApp((ObjectApp) item);
					else openChat(((ObjectChat) item).serverID);
				}
			});

			// The business section has its own tab bar
			ViewBottomTabs tabs = (ViewBottomTabs) findViewById(R.id.convolist_tabs);
			ViewBusinessBottomTabs btabs = (ViewBusinessBottomTabs) findViewById(R.id.convolist_btabs);
			if (SIMPBackgroundService.currentSIMPUser.inSection == 1)
			{
				tabs.setVisibility(View.GONE);
				btabs.setVersion(BuildConfig.VERSION_NAME);
			}
			else
			{
				btabs.setVisibility(View.GONE);
				tabs.setVersion(BuildConfig.VERSION_NAME);
			}
			findViewById(R.id.convolist_actions).setVisibility(SIMPBackgroundService.subSection == 3 ? View.GONE : View.VISIBLE);
		}
		catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// This pairs with the registrations in onResume.
		unregisterReceiver(onBroadcast);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter changes = new IntentFilter("ttmobilechat");
		changes.addAction("ttglobalwarning");
		registerReceiver(onBroadcast, changes);
		skipHint = false;
		// Returning without authorization goes to account selection when there are several
		// accounts or the account uses a single password, as on the contact list.
		if (!SIMPBackgroundService.authorizedResume)
		{
			if ((SIMPBackgroundService.simpUsers.size() > 1) || SIMPBackgroundService.currentSIMPUser.singlePassword)
			{
				startActivity(new Intent(this, ActivitySelectAccount.class));
				finish();
				return;
			}
			SIMPBackgroundService.authorizedResume = true;
		}
		redraw();
	}

	/**
	 * Banners, other active chats, then the chats of the current section (archived, app and, unless
	 * shown, locked chats left out) by CompareChat, or the installed apps in the apps manager.
	 */
	public void redraw()
	{
		try
		{
			banners.removeAllViews();
			for (int i = 0; i < SIMPBackgroundService.broadcasts.size(); i++)
			{
				SIMPBackgroundService.BroadcastMessage b = SIMPBackgroundService.broadcasts.get(i);
				BroadcastMessage bm = new BroadcastMessage(ct);
				bm.setDisplay(b.message, b.message_id);
				banners.addView(bm);
			}

			others.removeAllViews();
			for (int i = 0; i < activeChats.size(); i++)
			{
				MultiChats mc = new MultiChats(ct);
				mc.chatID = activeChats.get(i);
				ObjectChat chat = SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, mc.chatID);
				mc.mcInfo.setText(getString(R.string.activechatfield) + "\n" + (chat == null ? "" : chatTitle(chat)));
				mc.mcGo.setTag(mc.chatID);
				mc.mcDismiss.setTag(mc.chatID);
				mc.mcGo.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						openChat((String) v.getTag());
					}
				});
				mc.mcDismiss.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						activeChats.remove((String) v.getTag());
						redraw();
					}
				});
				others.addView(mc);
			}

			ArrayList<Object> data = new ArrayList<Object>();
			if (SIMPBackgroundService.subSection == 3)
			{
				data.addAll(SIMPBackgroundService.currentSIMPUser.apps);
			}
			else
			{
				ArrayList<ObjectChat> chats = new ArrayList<ObjectChat>();
				boolean business = (SIMPBackgroundService.currentSIMPUser.inSection == 1);
				for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
				{
					ObjectChat chat = SIMPBackgroundService.currentSIMPUser.chats.get(i);
					if (chat.archived || chat.business != business || chat.meta.equals("APP")) continue;
					if (chat.locked && !SIMPBackgroundService.showLocked) continue;
					chats.add(chat);
				}
				Collections.sort(chats, new CompareChat());
				data.addAll(chats);
			}
			adapter.data = data;
			adapter.notifyDataSetChanged();
		}
		catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}

	/**
	 * The subject, else the names of the contacts.
	 */
	String chatTitle(ObjectChat chat)
	{
		if (!chat.subject.equals("")) return chat.subject;
		if (chat.convo_type == 3) return getString(R.string.memo);
		String with = "";
		for (int i = 0; i < chat.contacts.size(); i++)
		{
			if (i > 0) with += ", ";
			with += SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, chat.contacts.get(i));
		}
		return with;
	}

	public void openChat(String chatID)
	{
		if (!activeChats.contains(chatID)) activeChats.add(chatID);
		Intent intent = new Intent(this, ActivityViewConvo.class);
		intent.putExtra("convoID", chatID);
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		startActivity(intent);
	}

	public void openApp(ObjectApp app)
	{
		Intent intent = new Intent(this, ActivityAppViewer.class);
		intent.putExtra("cid", app.convoID);
		intent.putExtra("mid", "");
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		startActivity(intent);
	}

	public void newConvo(View v)
	{
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		startActivity(new Intent(this, PopupNewConvo.class));
	}

	public void deleteChats(View v)
	{
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		startActivity(new Intent(this, PopupDeleteMultipleChats.class));
	}

	/**
	 * Rows of chats (subject, last message, time, unread count) or of apps (title, author).
	 */
	public class ChatAdapter extends BaseAdapter
	{
		public ArrayList<Object> data = new ArrayList<Object>();

		public int getCount() { return data.size(); }

		public Object getItem(int position) { return data.get(position); }

		public long getItemId(int position) { return position; }

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi = convertView;
			if (vi == null) vi = LayoutInflater.from(ct).inflate(R.layout.convolist_item, parent, false);
			TextView subject = (TextView) vi.findViewById(R.id.convolist_item_subject);
			TextView last = (TextView) vi.findViewById(R.id.convolist_item_last);
			TextView time = (TextView) vi.findViewById(R.id.convolist_item_time);
			TextView unread = (TextView) vi.findViewById(R.id.convolist_item_unread);
			if (data.get(position) instanceof ObjectApp)
			{
				ObjectApp app = (ObjectApp) data.get(position);
				subject.setText(app.title);
				last.setText(app.author);
				time.setText("");
				unread.setVisibility(View.GONE);
				return vi;
			}
			ObjectChat chat = (ObjectChat) data.get(position);
			vi.setTag(chat.serverID);
			subject.setText(chatTitle(chat));
			String lastMessage = "";
			if (chat.messages.size() > 0)
			{
				ObjectChatMessage m = chat.messages.get(chat.messages.size() - 1);
				lastMessage = m.isfile ? getString(R.string.file) : m.Message;
			}
			last.setText(lastMessage);
			time.setText(chat.last_time == 0 ? "" : DateFormat.getTimeFormat(ct).format(new Date(chat.last_time)));
			unread.setText(Integer.toString(chat.newMessages));
			unread.setVisibility(chat.newMessages > 0 ? View.VISIBLE : View.GONE);
			return vi;
		}
	}
}
