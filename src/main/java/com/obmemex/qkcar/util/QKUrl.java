/*
 * Collects server endpoint addresses and key-name strings as static constants. Each endpoint is
 * BaseAddress plus a fixed path. BaseAddress is read once, at class initialization, from the
 * system property qkcar.server, falling back to a built-in default. Setting the property
 * afterwards does not change any of these values. The last group are plain key strings;
 * RankingFragment, for one, passes MyUserId as the key to SharedPreferencesUtils.getString.
 */
package com.obmemex.qkcar.util;

/**
 * Some endpoint pairs share one path: ToCancleCollectionAddress and CancleCollectionAddress,
 * EnterHomeAddress and ToGetMyPostAddress, SearchActAddress and GetActAddress, SearchClubAddress
 * and GetClubAddress.
 */
public class QKUrl {

	// 服务器基础地址 (system property qkcar.server points it at another server)
	public static final String BaseAddress = System.getProperty("qkcar.server", "https://server.example/BalanceCar/");
	// 获取短信验证码
	public static final String GetCodeAddress = BaseAddress + "usersendCode";
	// 注册用户
	public static final String SignupAddress = BaseAddress + "userregist";

	// 完善个人信息
	public static final String ModifyMyAddress = BaseAddress
			+ "userupdateUserInfo";

	// 获取token
	public static final String GetTokenAddress = BaseAddress + "userappGetToken";

	// 用户登陆
	public static final String LoginAddress = BaseAddress + "useruserlogin";

	// 忘记密码发送短信验证码
	public static final String ForgetAddress = BaseAddress
			+ "userpassWordSendCode";
	// 忘记密码校验验证码
	public static final String ForgetSure = BaseAddress
			+ "userfindPassByCode";

	// 俱乐部列表
	public static final String SearchClubAddress = BaseAddress
			+ "usergetClubList";

	// 加入俱乐部
	public static final String ToJoinClubAddress = BaseAddress
			+ "userjoinClub";

	// 退出俱乐部
	public static final String ToExitClubAddress = BaseAddress
			+ "userexitClub";

	// 举报用户
	public static final String ReportUserAddress = BaseAddress
			+ "userreportPeople";

	// 加收藏
	public static final String ToCollectionAddress = BaseAddress
			+ "useraddCollection";

	// 取消收藏
	public static final String ToCancleCollectionAddress = BaseAddress
			+ "usercanclecollection";

	// 取消收藏
	public static final String CancleCollectionAddress = BaseAddress
			+ "usercanclecollection";

	// 加关注
	public static final String FocusAddress = BaseAddress + "useraddFocus";

	// 取消关注
	public static final String CancleFocusAddress = BaseAddress
			+ "usercancleFocus";

	// 加置顶
	public static final String AddTopAddress = BaseAddress + "useraddTopForFriend";

	// 取消置顶
	public static final String CancleTopAddress = BaseAddress + "usercancleTop";

	// 发布俱乐部
	public static final String ToPostClubAddress = BaseAddress
			+ "usersaveClubByUser";

	// 加入活动
	public static final String ToJoinActAddress = BaseAddress
			+ "userjoinPart";

	// 退出活动
	public static final String ToCancleActAddress = BaseAddress
			+ "userexitPart";

	// 发布活动
	public static final String ToPostActAddress = BaseAddress
			+ "usersavePartByUser";

	// 活动列表
	public static final String SearchActAddress = BaseAddress + "usergetPartList";

	// 发表评论
	public static final String DiscussAddress = BaseAddress + "useraddDiscuss";
	// 评论活动
	public static final String DiscussActAddress = BaseAddress
			+ "useraddDiscussToPart";

	// 留言
	public static final String LeaveWordAddress = BaseAddress + "useraddYijian";
	// 意见反馈
	public static final String FeedBackAddress = BaseAddress + "useraddFeedBack";

	// 审核加入俱乐部申请
	public static final String IsJoinClubAddress = BaseAddress
			+ "userpassOrNoPassUserJoinClub";

	// 个人信息页面
	public static final String GetInfoAddress = BaseAddress
			+ "usergetUserInfoById";

	// 动态页面
	public static final String GetCircleAddress = BaseAddress
			+ "usergetFriendCircles";

	// 上传跑步结果
	public static final String LoadRunAddress = BaseAddress + "useruploadRunHowFar";

	// 我的收藏
	public static final String GetMyCollectionAddress = BaseAddress
			+ "usergetMyCollection";

	// 我的关注
	public static final String GetFocusAddress = BaseAddress
			+ "usergetMyAction";
	// 我的粉丝
	public static final String GetFocusedAddress = BaseAddress
			+ "usergetMyFans";

	// 获取本人俱乐部
	public static final String GetMyClubAddress = BaseAddress + "usergetMyClubs";

	// 获取动态主页
	public static final String EnterHomeAddress = BaseAddress
			+ "usergetMyFriendCircles";

	// 获取我的动态
	public static final String ToGetMyPostAddress = BaseAddress
			+ "usergetMyFriendCircles";

	// 发布动态
	public static final String PostCircleAddress = BaseAddress
			+ "userpostFriendCircle";
	// 获取评论
	public static final String GetDiscussAddress = BaseAddress
			+ "usergetDiscussByFriendId";
	// 删除自己的动态
	public static final String DeletePostAddress = BaseAddress
			+ "userdeleteFriendByFriendId";

	// 获取排行榜
	public static final String GetRankAddress = BaseAddress
			+ "usergetRankByUserId";
	// 用户信息
	public static final String GetUserAddress = BaseAddress
			+ "usergetUserByIds";
	// 我发起的活动
	public static final String GetMyActivityAddress = BaseAddress
			+ "usergetMyPartList";
	// 活动列表
	public static final String GetActAddress = BaseAddress + "usergetPartList";
	// 活动详情
	public static final String GetActDelAddress = BaseAddress + "usergetPartInfo";
	// 俱乐部列表
	public static final String GetClubAddress = BaseAddress + "usergetClubList";
	// 俱乐部详情
	public static final String GetClubDelAddress = BaseAddress + "usergetClubInfo";
	// 黑名单列表
	public static final String GetBlackListAddress = BaseAddress
			+ "usergetMyPushBlack";

	// 取消黑名单
	public static final String CancleBlackAddress = BaseAddress
			+ "usercanclePushBlackPeople";
	// 拉黑用户
	public static final String BlackPeolpleAddress = BaseAddress
			+ "userpushBlackPeople";

	// 获取消息列表
	public static final String GetMessageAddress = BaseAddress
			+ "usergetMsgByUserId";

	// 存储用户名
	public static final String User = "account";
	// 存储密码
	public static final String Pwd = "password";
	// HuanxinPwd
	public static final String HuanxinPass = "huanxinPass";
	// 蓝牙密码
	public static final String BluePWD = "blue";
	// 非本人时存储到Other中
	public static final String OtherUser = "Other";
	// 获取用户ID
	public static final String MyUserId = "userId";
	// 获取用户名
	public static final String MyUserName = "userName";
	// 获取用户信息
	public static final String MyInfo = "myinfo";
	// 获取用户个性签名
	public static final String MyMessage = "message";
	// 获取用户活动数
	public static final String MyActionCount = "myActionCount";
	// 获取用户俱乐部数
	public static final String MyClubCount = "clubcount";
	// 获取用户手机号
	public static final String MyPhone = "phone";
	// 获取用户token
	public static final String MyToken = "token";
	// 获取用户地址
	public static final String MyAddress = "address";
	// 获取用户头像
	public static final String MyAvatar = "url";
	// 获取用户姓名
	public static final String MyName = "name";
	// 获取用户性别
	public static final String MySex = "sex";
	// 判断是否完善信息
	public static final String Isprefect = "isprefect";

}
