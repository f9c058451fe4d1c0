package video.clip.call.fake.chat.message.prank;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "video.clip.call.fake.chat.message.prank";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "4.2";
}
