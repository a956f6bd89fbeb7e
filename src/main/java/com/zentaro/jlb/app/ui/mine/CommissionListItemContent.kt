/*
 * Renders one lazy-list card whose content follows a shared loading state: a spinner while
 * loading, an error message with a retry button on error, and otherwise three formatted commission
 * amounts beside a withdraw button. The caller owns the four MutableState fields. Reading
 * isUserDataLoading.value during composition makes the card recompose whenever that state changes.
 * Retry resets the state to LOADING and hands all four states to getExtractUserData.
 */
package com.zentaro.jlb.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentaro.jlb.app.R
import com.zentaro.jlb.app.util.NumberFormatUtil

/**
 * 佣金列表顶部的佣金卡片：按加载状态显示加载动画、错误重试或佣金金额与提现按钮。
 */
private class CommissionListItemContent(

	private val onMoneyClick: () -> Unit,

	val isUserDataLoading: MutableState<LoadingState>,
	val commissionCount: MutableState<String>,
	val brokenCommission: MutableState<String>,
	val invalidCommission: MutableState<String>
) {
	/**
	 * Declared as a LazyItemScope extension operator, so it is called as an instance call inside a
	 * lazy item block. The receiver itself is not used in this body.
	 */
	@Composable
	operator fun LazyItemScope.invoke() {
		// The padding before background insets the gradient card 20dp from the list edges. The
		// padding after it spaces the content inside the card.
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.padding(horizontal = 20.dp)
				.background(
					brush = Brush.horizontalGradient(
						colors = listOf(
							Color(0xFFF8D568),
							Color(0xFFF0C14B)
						),
					),
					shape = RoundedCornerShape(12.dp)
				)
				.padding(horizontal = 12.dp, vertical = 20.dp),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Only LOADING and ERROR are matched explicitly. Every other value falls through to
			// the amounts view.
			when (isUserDataLoading.value) {
				LoadingState.LOADING -> {
					// 显示加载动画
					Box(
						modifier = Modifier.fillMaxWidth(),

						contentAlignment = Alignment.Center
					) {
						// The full-width Box is what centers the spinner across the card.
						CircularProgressIndicator(color = Color.White)
					}
				}

				LoadingState.ERROR -> {
					// The full-width column stacks the message above the button, both centered
					// horizontally.
					Column(
						modifier = Modifier
							.fillMaxWidth(),
						verticalArrangement = Arrangement.Top,
						horizontalAlignment = Alignment.CenterHorizontally
					) {
						Text("服务异常", color = Color.White)

						// The click sets LOADING before calling getExtractUserData. That swaps the
						// row to the spinner at once and removes this button, so it cannot be
						// pressed again while the state stays LOADING.
						Button(
							onClick = {
								// 重试逻辑
								isUserDataLoading.value = LoadingState.LOADING
								getExtractUserData(
									isUserDataLoading,
									commissionCount,
									brokenCommission,
									invalidCommission
								)
							},
							colors = ButtonDefaults.buttonColors(
								containerColor = Color.White, // 背景颜色
								contentColor = Color(0xFFFF9500),  // 字体颜色
								disabledContainerColor = Color.Gray, // 禁用时的背景颜色
								disabledContentColor = Color.White   // 禁用时的字体颜色
							)
						) {
							Text("重试")
						}
					}

				}

				else -> {
					Image(
						painter = painterResource(id = R.mipmap.coin_com),
						contentDescription = null,
						modifier = Modifier.size(40.dp)
					)
					Spacer(modifier = Modifier.width(4.dp))
					// weight(1f) gives the text column all width left after the icon, spacers and
					// button, so the button keeps its natural size at the right edge.
					Column(
						modifier = Modifier.weight(1f),
						verticalArrangement = Arrangement.spacedBy(0.dp), // 设置间距为0
						horizontalAlignment = Alignment.Start
					) {

						// The raw string stays unchanged in state. Formatting to two decimals is
						// redone on each recomposition.
						Text(
							text = "可提现:${NumberFormatUtil.formatToTwoDecimals(commissionCount.value)}",
							color = Color.White,
							fontSize = 12.sp, // 修改字体大小
							fontWeight = FontWeight.Bold,
							lineHeight = 12.sp // 设置行高为1em
						)
						Spacer(modifier = Modifier.height(2.dp))
						Text(
							text = "冻结中:${NumberFormatUtil.formatToTwoDecimals(brokenCommission.value)}",
							color = Color.White,
							fontSize = 12.sp, // 修改字体大小
							lineHeight = 12.sp
						)
						Spacer(modifier = Modifier.height(2.dp))
						Text(
							text = "已流失:${NumberFormatUtil.formatToTwoDecimals(invalidCommission.value)}",
							color = Color.White,
							fontSize = 12.sp, // 修改字体大小
							lineHeight = 12.sp
						)
					}
					Spacer(modifier = Modifier.width(4.dp))
					// onMoneyClick is passed straight through. This card does not check the
					// available amount before it fires.
					Button(
						onClick = onMoneyClick,
						colors = ButtonDefaults.buttonColors(
							containerColor = Color.White, // 背景颜色
							contentColor = Color(0xFFFF9500),  // 字体颜色
							disabledContainerColor = Color.Gray, // 禁用时的背景颜色
							disabledContentColor = Color.White   // 禁用时的字体颜色
						)
					) {
						Text("我要提现")
					}
				}
			}
		}
	}
}
