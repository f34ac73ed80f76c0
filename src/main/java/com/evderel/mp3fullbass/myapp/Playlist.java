/*
 * Playlist holds a playlist's details and its track list. Two nested workers build or store it,
 * and both follow the same State path: PENDING, then RUNNING, then DONE, CANCELLED or FAILED.
 * PlaylistFile turns a Playlist into private-file JSON and back. PlaylistExpander builds one from
 * parallel arrays. Each worker is started once on a background thread, while another thread may
 * poll its is* methods or ask it to stop through cancelMode or cancel(). Both workers check for a
 * stop before each track.
 */
package com.evderel.mp3fullbass.myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A screen's playlist: its details and its tracks.
 */
public class Playlist
{
	public String id;
	public String name;
	public String author;
	public String artwork;
	public String description;
	public String category;
	/**
	 * Final, so read and expand add to this list and never replace it.
	 */
	public final ArrayList<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	private enum State
	{
		PENDING, RUNNING, DONE, CANCELLED, FAILED
	}

	/**
	 * A playlist kept as JSON in a private app file. PlaylistFile() reads one, PlaylistFile(playlist)
	 * writes one.
	 */
	public static class PlaylistFile
	{
		public enum CancelMode
		{
			CANCELLED
		}

		/**
		 * Set from another thread; read checks it before each track.
		 */
		public volatile CancelMode cancelMode;
		/**
		 * The time the file was written (its last-modified time), in ms.
		 */
		public long timestamp;

		/**
		 * Volatile, so a thread that polls isRunning or isCancelled sees the change made by the
		 * thread doing read or write.
		 */
		private volatile State state = State.PENDING;
		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, IOException when it can't be read.
		 */
		public void read(Context context, String fileName) throws IOException
		{
			state = State.RUNNING;
			try
			{
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[4096];
					// The loop stops when read returns -1 at end of file.
					for (int count; (count = in.read(buffer)) > 0; )
						text.write(buffer, 0, count);
				}
				finally
				{
					in.close();
				}
				// The time is taken from the file itself after reading. File.lastModified gives 0
				// when the file cannot be found.
				timestamp = context.getFileStreamPath(fileName).lastModified();
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				// Each missing key becomes null through optString's fallback. write stores a null
				// field by leaving its key out, because org.json's put with a null value removes
				// the key, so null fields survive a round trip.
				playlist = new Playlist(json.optString("id", null), json.optString("name", null));
				playlist.author = json.optString("author", null);
				playlist.artwork = json.optString("artwork", null);
				playlist.description = json.optString("description", null);
				playlist.category = json.optString("category", null);
				// A missing tracks array throws JSONException and so ends up as IOException.
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					// The playlist has already been assigned, so after a cancel toPlaylist returns
					// it with only the tracks added so far.
					if (cancelMode == CancelMode.CANCELLED)
					{
						state = State.CANCELLED;
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new AudioItem(track.optString("title", null),
							track.optString("url", null), track.optString("description", null),
							track.optString("type", null)));
				}
				state = State.DONE;
			}
			catch (JSONException e)
			{
				// Wrapping the error means callers handle a single exception type for both I/O and
				// parse errors.
				throw new IOException(e);
			}
			finally
			{
				// Only an exception leaves the state at RUNNING here, so DONE and CANCELLED are
				// kept and any thrown error becomes FAILED.
				if (state == State.RUNNING)
					state = State.FAILED;
			}
		}

		/**
		 * Returns the playlist given to the constructor, or the one read so far. That one can be
		 * partial after a failed or cancelled read, and it is null before read has reached the
		 * details.
		 */
		public Playlist toPlaylist(Context context)
		{
			return playlist;
		}

		public void write(Context context, String fileName) throws IOException
		{
			// Needs the playlist given to the constructor; with the no-argument constructor,
			// playlist is null here.
			state = State.RUNNING;
			try
			{
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks)
				{
					tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
							.put("description", item.description).put("type", item.type));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any existing file of that name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				// write leaves timestamp as it was; only read sets it.
				state = State.DONE;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				if (state == State.RUNNING)
					state = State.FAILED;
			}
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == State.FAILED;
		}
	}

	/**
	 * Makes a playlist from a screen's resource arrays, one track per index.
	 */
	public static class PlaylistExpander
	{
		public String author;
		public String artwork;
		public String description;
		public String category;

		private final String id;
		private final String name;
		/**
		 * Volatile, so a cancel from another thread is seen by the running loop.
		 */
		private volatile boolean cancelRequested;
		private volatile State state = State.PENDING;
		private Playlist playlist;

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Leaves getPlaylist() null when the arrays differ in length or the expansion is cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes)
		{
			state = State.RUNNING;
			// All four arrays must have the same length, because index i of each makes up track i.
			if ((files.length == titles.length) && (files.length == descriptions.length)
					&& (files.length == trackTypes.length))
			{
				Playlist expanded = new Playlist(id, name);
				expanded.author = author;
				expanded.artwork = artwork;
				expanded.description = description;
				expanded.category = category;
				for (int i = 0; i < files.length; i++)
				{
					if (cancelRequested)
					{
						state = State.CANCELLED;
						// playlist is assigned only after the loop, so a cancel leaves
						// getPlaylist() null and not partial.
						return this;
					}
					expanded.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
				}
				playlist = expanded;
			}
			// DONE is also reached when the lengths differ, so a DONE state alone does not mean a
			// playlist was built; check getPlaylist().
			state = State.DONE;
			// Returning this lets a caller chain getPlaylist() onto expand.
			return this;
		}

		public Playlist getPlaylist()
		{
			return playlist;
		}

		/**
		 * Called from another thread; expand checks it before each track.
		 */
		public void cancel()
		{
			cancelRequested = true;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}
}
