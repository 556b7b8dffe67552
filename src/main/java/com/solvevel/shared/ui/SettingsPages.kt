package com.solvevel.shared.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.readableOn
import com.solvevel.shared.state.SettingsStore

private const val XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/** 自带滚动的页面。 */
private val SELF_SCROLL_PAGES = setOf("migrate")

/** 同步间隔档位（显示文字 to 分钟）。 */
private val SYNC_INTERVAL_OPTIONS = listOf(
    "10 分钟" to 10,
    "30 分钟" to 30,
    "1 小时" to 60,
    "3 小时" to 180,
    "6 小时" to 360,
    "12 小时" to 720,
    "24 小时" to 1440,
)

/** 我的：头像 + 用户名 + 账号代号（点头像可更换）。 */
@Composable
fun MinePage() {
    // 更换头像：选图后先交给裁剪器。
    val pickAvatar = rememberImagePicker { bytes -> AvatarCrop.open(bytes) }
    val avatarVersion = AvatarStore.version
    // Keyed on AvatarStore.version, so the bitmap is re-read only when the version changes.
    // Without the key, a newly saved avatar would not show until the page is rebuilt.
    val avatar: ImageBitmap? = remember(avatarVersion) { AvatarStore.image() }
    // 上下可滚；滚动条保持在可视区。
    val scroll = rememberScrollState()
    // A Box lets the scrollbar overlay the column instead of taking width from it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // The top gap sits inside the scrolled column, so content starts below the top area
            // but can scroll under it. The scrollbar's top padding uses the same
            // contentTopSpace(0.dp).
            Spacer(Modifier.height(contentTopSpace(0.dp)))
            PmGroup(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier, contentAlignment = Alignment.BottomEnd) {
                        Box(
                            Modifier.size(72.dp).clip(CircleShape).background(AppC.avatarBg).border(2.dp, AppC.divider, CircleShape)
                                .clickableNoRippleLocal { pickAvatar() },
                            contentAlignment = Alignment.Center
                        ) {
                            if (avatar != null) {
                                Image(avatar, "头像", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            } else {
                                // With no avatar, a person icon fills 60% of the circle.
                                Icon(AppIcons.person, "头像", Modifier.fillMaxSize(0.6f), tint = AppC.avatarIcon)
                            }
                        }
                        // The edit badge is drawn after the avatar, so it sits on top at the
                        // bottom end. It opens the same picker.
                        Box(
                            Modifier.size(24.dp).clip(CircleShape).background(AppC.accentFill)
                                .clickableNoRippleLocal { pickAvatar() },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(AppIcons.edit, "更换头像", Modifier.size(15.dp), tint = readableOn(AppC.accentFill))
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // 用户名为空时显示账号代号，两者都空时显示「未命名」。
                        val uid = SettingsStore.current.accountCode
                        val name = SettingsStore.current.accountName.trim()
                        // The name is trimmed first, so a name of only spaces counts as blank. For
                        // example, a name of "  " with code "A12" shows "A12", and both codes
                        // blank shows "未命名".
                        val displayName = name.ifBlank { if (uid.isBlank()) "未命名" else uid }
                        // 用户名
                        Text(displayName, color = AppC.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(uid, color = AppC.textFaint, fontSize = 12.sp)
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            PmGroup(Modifier.fillMaxWidth()) {
            }

            // The bottom space is 24dp plus glassBottomSpace(), so the last group can scroll clear
            // of that reserved area. The scrollbar's bottom padding uses the same sum, so keep the
            // two in step.
            Spacer(Modifier.height(24f.dp + glassBottomSpace()))
        }
        // 页面右侧滚动条。
        VerticalScrollbar(
            scroll,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                .padding(top = contentTopSpace(0.dp), end = 2.dp, bottom = 24.dp + glassBottomSpace()) // 上端避开顶部留白，下端留底
        )
    }
}
