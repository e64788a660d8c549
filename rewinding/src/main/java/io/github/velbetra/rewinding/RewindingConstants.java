package io.github.velbetra.rewinding;

/**
 * Shared bounds and tuning constants for Rewinding.
 */
public final class RewindingConstants {

	/**
	 * Holds constants only and is never instantiated.
	 */
	private RewindingConstants() {}

	/** Capacity of the block-change ring. */
	public static final int RING_CAPACITY = 262_144;

	/** Target rewind duration in ticks. */
	public static final int TARGET_DURATION_TICKS = 60;

	/** Max block-state events applied per server tick. */
	public static final int MAX_EVENTS_PER_TICK = 256;

	/** Max effect applications per server tick during a rewind. */
	public static final int MAX_EFFECTS_PER_TICK = 8;

	/** Retry delay in ticks after the suffocation guard rejects a placement. */
	public static final int SUFFOCATE_RETRY_TICKS = 60;

	/** Upward search limit used by the suffocation guard. */
	public static final int LIFT_SEARCH_UP = 8;

	/** Chunk radius captured by a save. */
	public static final int SAVE_RADIUS_CHUNKS = 8;

	/** Minimum auto-save interval in ticks. */
	public static final int MIN_AUTO_SAVE_INTERVAL_TICKS = 200;

	/** Maximum auto-save interval in ticks (one day at 20 TPS). */
	public static final int MAX_AUTO_SAVE_INTERVAL_TICKS = 24 * 60 * 60 * 20;

	/** Maximum region radius in chunks. */
	public static final int MAX_REGION_RADIUS_CHUNKS = 32;

	/** Maximum age window (in ticks) for instant-undo; 1 hour at 20 TPS. */
	public static final int MAX_INSTANT_UNDO_WINDOW_TICKS = 60 * 60 * 20;

	/** Interval in ticks between progress reports during a long-running operation. */
	public static final int PROGRESS_REPORT_INTERVAL_TICKS = 20;
}
