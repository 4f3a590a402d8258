/*
 * Pairs each custom view's styleable attribute array with index constants giving each attribute's
 * position in that array. A TypedArray obtained from one of these arrays returns values in the
 * array's order, so each constant is the index used to read that attribute. The constants are
 * listed alphabetically while the arrays keep declaration order, so a constant's value, not its
 * place in the list, ties it to an array slot. Reordering an array, or adding to it, means
 * renumbering every constant with that view's prefix.
 */
package com.velsavan.bestdriver;

/**
 * This class is for the resource ids of the discovered resources
 * 
 */
public final class ResourceIds {
   
	/**
	 * Each index constant pairs with the array named by its prefix, so GraphView_score_low, equal
	 * to 3, reads the fourth entry of GraphView.
	 */
	public static final class StyleableIds {
		 /**
		  * The four AlternativeProgressBar constants run 0 to 3 in the same order as its array.
		  */
		 public static final int AlternativeProgressBar_emptySrc = 0;
	        public static final int AlternativeProgressBar_fullSrc = 1;
	        public static final int AlternativeProgressBar_hatSrc = 2;
	        public static final int AlternativeProgressBar_vertical = 3;
	        /**
	         * The indices for the BasicProgressBarView array: 0 is emptySrc1 and 1 is fullSrc1.
	         */
	        public static final int BasicProgressBarView_emptySrc1 = 0;
	        public static final int BasicProgressBarView_fullSrc1 = 1;
	        /**
	         * Listed out of numeric order: car_src is 0 because the array puts it first, ahead of
	         * avatar_stub_src and bubble_orientation.
	         */
	        public static final int CompetitionMemberView_avatar_stub_src = 1;
	        public static final int CompetitionMemberView_bubble_orientation = 2;
	        public static final int CompetitionMemberView_car_src = 0;
	        /**
	         * The twelve GraphView indices run 0 to 11: the three colors, then the three scores,
	         * then the backgrounds, the gradient line and the car.
	         */
	        public static final int GraphView_active_bg = 6;
	        public static final int GraphView_bg_color = 9;
	        public static final int GraphView_color_high = 2;
	        public static final int GraphView_color_low = 0;
	        public static final int GraphView_color_mid = 1;
	        public static final int GraphView_gradient_line = 10;
	        public static final int GraphView_graph_car = 11;
	        public static final int GraphView_progress_bg = 8;
	        public static final int GraphView_reg_bg = 7;
	        public static final int GraphView_score_high = 5;
	        public static final int GraphView_score_low = 3;
	        public static final int GraphView_score_mid = 4;
	        public static final int HatProgressBarView_hat = 0;
	        public static final int LeaderBoardItemView_leader_position_text = 0;
	        public static final int LoadingImageView_circleCrop = 2;
	        public static final int LoadingImageView_imageAspectRatio = 1;
	        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
	        /**
	         * The seventeen MapAttrs indices run 0 to 16; ambientEnabled comes last at 16, just
	         * after uiMapToolbar at 15.
	         */
	        public static final int MapAttrs_ambientEnabled = 16;
	        public static final int MapAttrs_cameraBearing = 1;
	        public static final int MapAttrs_cameraTargetLat = 2;
	        public static final int MapAttrs_cameraTargetLng = 3;
	        public static final int MapAttrs_cameraTilt = 4;
	        public static final int MapAttrs_cameraZoom = 5;
	        public static final int MapAttrs_liteMode = 6;
	        public static final int MapAttrs_mapType = 0;
	        public static final int MapAttrs_uiCompass = 7;
	        public static final int MapAttrs_uiMapToolbar = 15;
	        public static final int MapAttrs_uiRotateGestures = 8;
	        public static final int MapAttrs_uiScrollGestures = 9;
	        public static final int MapAttrs_uiTiltGestures = 10;
	        public static final int MapAttrs_uiZoomControls = 11;
	        public static final int MapAttrs_uiZoomGestures = 12;
	        public static final int MapAttrs_useViewLifecycle = 13;
	        public static final int MapAttrs_zOrderOnTop = 14;
	        /**
	         * The PhotoStrip array orders size, spacing, border, stroke, stroke color and border
	         * color as 0 to 5.
	         */
	        public static final int PhotoStrip_photoBorder = 2;
	        public static final int PhotoStrip_photoBorderColor = 5;
	        public static final int PhotoStrip_photoBorderStroke = 3;
	        public static final int PhotoStrip_photoBorderStrokeColor = 4;
	        public static final int PhotoStrip_photoSize = 0;
	        public static final int PhotoStrip_photoSpacing = 1;
	        /**
	         * The ProgressBadgesView array holds six entries: the badge sources take 0 to 2, the
	         * paddings 3 and 4, and badgeValuesRes 5.
	         */
	        public static final int ProgressBadgesView_badgeSeparatorSrc = 2;
	        public static final int ProgressBadgesView_badgeValuesRes = 5;
	        public static final int ProgressBadgesView_emptyBadgeSrc = 0;
	        public static final int ProgressBadgesView_fullBadgeSrc = 1;
	        public static final int ProgressBadgesView_separatorPaddingHorizontal = 3;
	        public static final int ProgressBadgesView_separatorPaddingVertical = 4;
	        /**
	         * In the RoundAchievementView array, badge_icon is at 0, ach_type at 1 and
	         * stageValuesRes at 2.
	         */
	        public static final int RoundAchievementView_ach_type = 1;
	        public static final int RoundAchievementView_badge_icon = 0;
	        public static final int RoundAchievementView_stageValuesRes = 2;
	        /**
	         * The fourteen SegmentedButton indices run 0 to 13; the two padding attributes are the
	         * last two array entries.
	         */
	        public static final int SegmentedButton_btnPaddingBottom = 13;
	        public static final int SegmentedButton_btnPaddingTop = 12;
	        public static final int SegmentedButton_btnText1 = 0;
	        public static final int SegmentedButton_btnText2 = 1;
	        public static final int SegmentedButton_cornerRadius = 10;
	        public static final int SegmentedButton_gradientColorOffEnd = 5;
	        public static final int SegmentedButton_gradientColorOffStart = 4;
	        public static final int SegmentedButton_gradientColorOnEnd = 3;
	        public static final int SegmentedButton_gradientColorOnStart = 2;
	        public static final int SegmentedButton_gradientColorSelectedEnd = 7;
	        public static final int SegmentedButton_gradientColorSelectedStart = 6;
	        public static final int SegmentedButton_strokeColor = 8;
	        public static final int SegmentedButton_strokeWidth = 9;
	        public static final int SegmentedButton_textStyle = 11;
	        /**
	         * In the StubSizeProportionView array, width_coef is first at 0, ahead of
	         * measure_coef.
	         */
	        public static final int StubSizeProportionView_measure_coef = 1;
	        public static final int StubSizeProportionView_width_coef = 0;
	        /**
	         * The StubSizeView array order is img_src, size_coef, measure_type, giving 0, 1 and 2.
	         */
	        public static final int StubSizeView_img_src = 0;
	        public static final int StubSizeView_measure_type = 2;
	        public static final int StubSizeView_size_coef = 1;
	        public static final int TextViewCustomized_customFont = 0;
	        public static final int TileImageView_tile_src = 0;
	        /**
	         * In the TipSwitcherItemView array, logo_s is at 0 and the two led states follow at 1
	         * and 2.
	         */
	        public static final int TipSwitcherItemView_led_active = 1;
	        public static final int TipSwitcherItemView_led_inactive = 2;
	        public static final int TipSwitcherItemView_logo_s = 0;
	        /**
	         * The indices for the two-entry VenueView array.
	         */
	        public static final int VenueView_checkinButton = 0;
	        public static final int VenueView_collapsible = 1;
	        /**
	         * The six like-view indices match com_facebook_like_view, which starts with
	         * foreground_color at 0.
	         */
	        public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;
	        public static final int com_facebook_like_view_com_facebook_foreground_color = 0;
	        public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;
	        public static final int com_facebook_like_view_com_facebook_object_id = 1;
	        public static final int com_facebook_like_view_com_facebook_object_type = 2;
	        public static final int com_facebook_like_view_com_facebook_style = 3;
	        /**
	         * The four login-view indices follow com_facebook_login_view, from confirm_logout at 0
	         * to tooltip_mode at 3.
	         */
	        public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;
	        public static final int com_facebook_login_view_com_facebook_login_text = 1;
	        public static final int com_facebook_login_view_com_facebook_logout_text = 2;
	        public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;
	        /**
	         * The profile-picture-view array lists preset_size before is_cropped, so those two
	         * indices are 0 and 1.
	         */
	        public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;
	        public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
	        /**
	         * The attribute arrays begin here; each entry's position must equal the value of its
	         * matching index constant.
	         */
	        public static final int[] AlternativeProgressBar = { R.attr.emptySrc, R.attr.fullSrc, R.attr.hatSrc, R.attr.vertical };
	        public static final int[] BasicProgressBarView = { R.attr.emptySrc1, R.attr.fullSrc1 };
	        /**
	         * The order here sets CompetitionMemberView_car_src to 0, avatar_stub_src to 1 and
	         * bubble_orientation to 2.
	         */
	        public static final int[] CompetitionMemberView = { R.attr.car_src, R.attr.avatar_stub_src, R.attr.bubble_orientation };
	        /**
	         * The twelve entries here match GraphView indices 0 to 11, for example progress_bg at
	         * 8 and graph_car at 11.
	         */
	        public static final int[] GraphView = { R.attr.color_low, R.attr.color_mid, R.attr.color_high, R.attr.score_low,
	                R.attr.score_mid, R.attr.score_high, R.attr.active_bg, R.attr.reg_bg, R.attr.progress_bg, R.attr.bg_color,
	                R.attr.gradient_line, R.attr.graph_car };
	        public static final int[] HatProgressBarView = { R.attr.hat };
	        public static final int[] LeaderBoardItemView = { R.attr.leader_position_text };
	        public static final int[] LoadingImageView = { R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop };
	        /**
	         * The seventeen entries match MapAttrs indices 0 to 16, so mapType is at 0 and
	         * zOrderOnTop is at 14.
	         */
	        public static final int[] MapAttrs = { R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng,
	                R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures,
	                R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop,
	                R.attr.uiMapToolbar, R.attr.ambientEnabled };
	        /**
	         * The six entries match PhotoStrip indices 0 to 5; photoBorderColor is last at 5.
	         */
	        public static final int[] PhotoStrip = { R.attr.photoSize, R.attr.photoSpacing, R.attr.photoBorder, R.attr.photoBorderStroke,
	                R.attr.photoBorderStrokeColor, R.attr.photoBorderColor };
	        /**
	         * badgeValuesRes sits last here at 5, matching ProgressBadgesView_badgeValuesRes.
	         */
	        public static final int[] ProgressBadgesView = { R.attr.emptyBadgeSrc, R.attr.fullBadgeSrc, R.attr.badgeSeparatorSrc,
	                R.attr.separatorPaddingHorizontal, R.attr.separatorPaddingVertical, R.attr.badgeValuesRes };
	        public static final int[] RoundAchievementView = { R.attr.badge_icon, R.attr.ach_type, R.attr.stageValuesRes };
	        /**
	         * The fourteen entries match SegmentedButton indices 0 to 13, for example cornerRadius
	         * at 10 and textStyle at 11.
	         */
	        public static final int[] SegmentedButton = { R.attr.btnText1, R.attr.btnText2, R.attr.gradientColorOnStart,
	                R.attr.gradientColorOnEnd, R.attr.gradientColorOffStart, R.attr.gradientColorOffEnd, R.attr.gradientColorSelectedStart,
	                R.attr.gradientColorSelectedEnd, R.attr.strokeColor, R.attr.strokeWidth, R.attr.cornerRadius, R.attr.textStyle,
	                R.attr.btnPaddingTop, R.attr.btnPaddingBottom };
	        /**
	         * width_coef is first and measure_coef second, matching their indices 0 and 1.
	         */
	        public static final int[] StubSizeProportionView = { R.attr.width_coef, R.attr.measure_coef };
	        /**
	         * size_coef sits at position 1 and measure_type at 2, as their constants say.
	         */
	        public static final int[] StubSizeView = { R.attr.img_src, R.attr.size_coef, R.attr.measure_type };
	        public static final int[] TextViewCustomized = { R.attr.customFont };
	        public static final int[] TileImageView = { R.attr.tile_src };
	        /**
	         * led_active is at 1 and led_inactive at 2, matching the TipSwitcherItemView
	         * constants.
	         */
	        public static final int[] TipSwitcherItemView = { R.attr.logo_s, R.attr.led_active, R.attr.led_inactive };
	        public static final int[] VenueView = { R.attr.checkinButton, R.attr.collapsible };
	        /**
	         * The six Facebook like-view attributes, in the order of their 0-to-5 index constants.
	         */
	        public static final int[] com_facebook_like_view = { R.attr.com_facebook_foreground_color, R.attr.com_facebook_object_id,
	                R.attr.com_facebook_object_type, R.attr.com_facebook_style, R.attr.com_facebook_auxiliary_view_position,
	                R.attr.com_facebook_horizontal_alignment };
	        /**
	         * The four Facebook login-view attributes, indexed 0 to 3 by the login-view constants.
	         */
	        public static final int[] com_facebook_login_view = { R.attr.com_facebook_confirm_logout, R.attr.com_facebook_login_text,
	                R.attr.com_facebook_logout_text, R.attr.com_facebook_tooltip_mode };
	        /**
	         * preset_size first and is_cropped second, matching their indices 0 and 1.
	         */
	        public static final int[] com_facebook_profile_picture_view = { R.attr.com_facebook_preset_size, R.attr.com_facebook_is_cropped };
	    
	}
}
