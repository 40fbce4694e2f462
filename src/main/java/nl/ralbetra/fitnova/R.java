package nl.ralbetra.fitnova;

public final class R
{
  private R(){}

  public static final class color
  {
    public static int fit_bad = 2130903055;
    public static int fit_bg = 2130903056;
    public static int fit_card = 2130903057;
    public static int fit_card_alt = 2130903058;
    public static int fit_good = 2130903059;
    public static int fit_muted = 2130903060;
    public static int fit_primary = 2130903061;
    public static int fit_primary_2 = 2130903062;
    public static int fit_text = 2130903063;
    public static int fit_warn = 2130903064;
    public static int fitnova_icon_background = 2130903065;

    private color(){}
  }

  public static final class drawable
  {
    public static int card_bg = 2131034112;
    public static int fitnova_launcher_foreground = 2131034132;
    public static int fitnova_logo = 2131034133;
    public static int fitnova_mark = 2131034134;
    public static int primary_button = 2131034156;
    public static int secondary_button = 2131034157;

    private drawable(){}
  }

  public static final class mipmap
  {
    public static int ic_launcher = 2131296256;
    public static int ic_launcher_round = 2131296257;

    private mipmap(){}
  }

  public static final class string
  {
    public static int app_name = 2131361793;

    private string(){}
  }

  public static final class style
  {
    public static int Theme_FitPlanHealth = 2131427333;

    private style(){}
  }

  public static final class id
  {
    public static int disconnectButton = 2131099694;
    public static int healthStatus = 2131099697;
    public static int openFitPlanButton = 2131099712;
    public static int openHealthConnectButton = 2131099713;
    public static int pairStatus = 2131099714;
    public static int permissionsButton = 2131099715;
    public static int phoneStepButton = 2131099716;
    public static int phoneStepStatus = 2131099717;
    public static int phoneStepSyncButton = 2131099718;
    public static int phoneStepSyncStatus = 2131099719;
    public static int scanQrButton = 2131099723;
    public static int syncButton = 2131099725;
    public static int syncStatus = 2131099726;
    public static int titleText = 2131099744;

    private id(){}
  }
  public static final class layout
  {
    public static int activity_main = 2131230720;

    private layout(){}
  }

  public static final class xml
  {
    public static int file_paths = 2131558400;
    public static int network_security_config = 2131558401;

    private xml(){}
  }

}
