package com.belrevo.timetable;

/**
 * One cell of the timetable grid. The class does no checks, so any string field may be null.
 * Colors are ARGB ints as used by android.graphics.Color.
 */
public class TimeHour {
	private String subject;
	private String teacher;
	private String room;
	private String status;

	private int colorSubject;
	private int colorTeacher;
	private int colorRoom;
	private int colorStatus;
	/**
	 * TimeTable uses white for normal lessons, light gray for free or empty blocks, and blue for
	 * an unresolved choice between subjects. Flags change it to yellow, red, green or another
	 * color.
	 */
	private int color;

	/**
	 * Read by both getFree and isFreedom, which return the same value.
	 */
	private boolean freedom;
	/**
	 * The lesson's raw flags attribute. It is null when the last sync was more than 24 hours ago.
	 */
	private String flags;
    /**
     * Either one lesson id or several ids joined by ';' when the block stands for alternative
     * subjects. TimeTable.showDialog splits it on ';'.
     */
    private String id;
    /**
     * Constructor of TimeHour
     * @param subject Title of the lesson
     * @param teacher Name of the teacher
     * @param room Room where the lesson takes place
     * @param status Information about the lesson (like substitution)
     * @param colorSubject Color in which subjects should be written
     * @param colorTeacher Color in which teacher should be written
     * @param colorRoom Color in which room should be written
     * @param colorStatus Color in which status should be written
     * @param color Color of the hour block
     * @param free Indicates that the block shows no regular lesson
     * @param flags Flags that explain the status
     * @param id Sum of the subject ids / Id when lesson is shown
     */
	public TimeHour(String subject, String teacher, String room, String status, int colorSubject, int colorTeacher, int colorRoom, int colorStatus, int color, boolean free, String flags, String id) {
		setSubject(subject);
		setTeacher(teacher);
		setRoom(room);
		setStatus(status);
		
		setColorSubject(colorSubject);
		setColorTeacher(colorTeacher);
		setColorRoom(colorRoom);
		setColorStatus(colorStatus);
		setColor(color);
        setFreedom(free);
		setFlags(flags);
        setId(id);
	}

    /**
     * Get subject of the lesson
     * @return subject of time hour or null
     */
	public String getSubject() {
		return subject;
	}

    /**
     * Get teacher of the lesson
     * @return teacher or null
     */
	public String getTeacher() {
		return teacher;
	}

    /**
     * Get room of the lesson
     * @return room or null
     */
	public String getRoom() {
		return room;
	}

    /**
     * Get optional status of the lesson
     * @return Return substitution, hours changes or null
     */
	public String getStatus() {
		return status;
	}

    /**
     * Block color of the lesson
     * @return Color of the hour block
     */
	public int getColor() {
		return color;
	}

    /**
     * Subject text color
     * @return Color of subjects, red on absence, otherwise black
     */
	public int getColorSubject() {
		return colorSubject;
	}

    /**
     * Color for teachers, default black
     * @return Color of teacher
     */
	public int getColorTeacher() {
		return colorTeacher;
	}

    /**
     * Color for room, default black
     * @return Color of room
     */
	public int getColorRoom() {
		return colorRoom;
	}

    /**
     * Color for status, default black
     * @return Color of status
     */
	public int getColorStatus() {
		return colorStatus;
	}

    /**
     * Informs whether the block shows no regular lesson
     * @return the freedom
     */
	public boolean getFree() {
		return freedom;
	}

    /**
     * Sets subject of the lesson
     * @param subject the subject to set
     */
	public void setSubject(String subject) {
		this.subject = subject;
	}

    /**
     * Sets teacher of the lesson
     * @param teacher the teacher to set
     */
	public void setTeacher(String teacher) {
		this.teacher = teacher;
	}

    /**
     * Sets room of the lesson
     * @param room the room to set
     */
	public void setRoom(String room) {
		this.room = room;
	}

    /**
     * Sets optional status of the lesson
     * @param status the status to set
     */
	public void setStatus(String status) {
		this.status = status;
	}

    /**
     * Sets text color of the subject
     * @param colorSubject the colorSubject to set
     */
	public void setColorSubject(int colorSubject) {
		this.colorSubject = colorSubject;
	}

    /**
     * Sets text color of the teacher
     * @param colorTeacher the colorTeacher to set
     */
	public void setColorTeacher(int colorTeacher) {
		this.colorTeacher = colorTeacher;
	}

    /**
     * Sets text color of the room
     * @param colorRoom the colorRoom to set
     */
	public void setColorRoom(int colorRoom) {
		this.colorRoom = colorRoom;
	}

    /**
     * Sets text color of the status
     * @param colorStatus the colorStatus to set
     */
	public void setColorStatus(int colorStatus) {
		this.colorStatus = colorStatus;
	}

    /**
     * Sets color of the hour block
     * @param color the color to set
     */
	public void setColor(int color) {
		this.color = color;
	}

    /**
     * Information at the block
     * @return the freedom
     */
	public boolean isFreedom() {
		return freedom;
	}

    /**
     * When there are multiple data or these data are presented collected
     * @param freedom value to set
     */
	public void setFreedom(boolean freedom) {
		this.freedom = freedom;
	}

    /**
     * Return summarized flags for comments
     * @return the flags
     */
	public String getFlags() {
		return flags;
	}

    /**
     * Set summarized flags for comments
     * @param flags the flags to set
     */
	public void setFlags(String flags) {
		this.flags = flags;
	}

    /**
     * Returns id(s) of lesson(s)
     * @return the id
     */
	public String getId() {
		// E.g. "12;15" for two alternative subjects, or null for an empty block.
		return id;
	}

    /**
     * Set id(s) of lesson(s)
     * @param id the id to set
     */
	public void setId(String id) {
		this.id = id;
	}
}
