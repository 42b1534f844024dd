/*
 * Plays sounds through an array of players, one slot per index, built from jar resources. play
 * starts a slot unless the current sound is still started and the new priority is not higher; stop
 * and loop act on a slot under the shared lock. currentIndex and currentLevel record the last
 * started slot and its priority, with -1 in currentIndex meaning none. players and lock must be
 * set before play, stop or loop run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class SoundPlayer extends GameLoopCanvas {

	public Player [] players;
	public Object lock;
	public boolean enabled;
	/**
	 * Index of the music file currently playing
	 */
	public int currentIndex;
	public int currentLevel;

	public final boolean loadPlayer(final String name, final String type, final int index) {
		boolean bRet = false;
		//create ByteArrayInputStream
		try {
			// Any failure while reading the resource or building the player is swallowed and
			// reported as false.
			return loadPlayer(JarResources.loadBytes(name), type, index);
		} catch (final Exception e) {
			// do nothing
		}
		return bRet;
	}

	private boolean loadPlayer(final byte[] data, final String type, final int index) {
	   	ByteArrayInputStream in;
		Player p; //player created from byte array
		//do not allow data to be overwitten
		if ((index < 0 ? false : true)){
			// A filled slot is never replaced, so loading a second time into the same index
			// returns false.
			if (getPlayer(index) != null) {
				return false;
			}
			in = new ByteArrayInputStream(data);
			// If creation fails, null goes into the slot, which leaves it free for a later load.
			p = createPlayer(in, type);
			players[index] = p;
			return true;
		} else {
			return false;
		}
    }

	private static Player createPlayer(final InputStream is, final String type) {
		Player p;		//player created from byte array
		try {
			p = Manager.createPlayer(is, type);
			p.realize();
		} catch (final Exception e) {
			p = null;
		}
		return p;
	}

	public final void saveState() {
		if (lock != null) {
			stopCurrent();
		}
	}

	public final void play(final int index, final int priority) {
		synchronized (lock) {
			if (enabled) {
				if ((index < 0 ? false : true)) {
					boolean play = true;
					if (currentIndex != -1) {
						// We think the current sound is playing.
						final Player localPlayer = getPlayer(currentIndex);
						// A sound started at priority 2 blocks a request at priority 2 or lower,
						// while priority 3 replaces it; a different old slot is deallocated first.
						if (localPlayer.getState() == Player.STARTED
								&& priority <= currentLevel) {
							play = false;
						} else if (currentIndex != index) {
							try {
								// The current sound is no longer playing.
								localPlayer.deallocate();
							} catch (final Exception e) {
								// ignore
							}
						}
					}
					if (play) {
						try {
							getPlayer(index).start();
							// The current index and level change only after start succeeds.
							currentIndex = index;
							currentLevel = priority;
						} catch (final Exception e) {
							// ignore
						}
					}
				}
			}
		}
	}

	private Player getPlayer(final int index) {
		return players[index];
	}

	public final void stop(final int index) {
		synchronized (lock) {
			if ((index < 0 ? false : true)) {
				final Player player = getPlayer(index);
				try {
					player.stop();
					// Rewinding to the start makes the next start play from the beginning.
					rewind(index, 0);
				} catch (final Exception e) {
					// do nothing
				}
			}
		}
	}

	public final void stopCurrent() {
		if (lock != null) {
			synchronized (lock) {
				if (currentIndex != -1) {
					stop(currentIndex);
				}
			}
		}
	}

	private long rewind(final int index, final long newTime) {
		long oldTime = -1;
		synchronized (lock) {
			if ((index < 0 ? false : true)) {
				final Player p = getPlayer(index);
				try {
					oldTime = p.setMediaTime(0);
				} catch (Exception e) {
					// do nothing
				}
			}
			return oldTime;
		}
	}

	/**
	 *
	 * @param index
	 * @param count times to play, -1 for ever
	 */
	public final void loop(final int index, final int count) {
		synchronized (lock) {
			if ((index < 0 ? false : true)) {
				final Player p = getPlayer(index);
				try {
					p.setLoopCount(count);
				} catch (final Exception e) {
					// a missing or started player does not loop
				}
			}
		}
	}

	/**
	 * Disabling stops the current sound; enabling again resumes nothing until play is called.
	 */
	public final void setEnabled(final boolean value) {
		enabled = value;
		if (!value) {
			stopCurrent();
		}
	}
}
