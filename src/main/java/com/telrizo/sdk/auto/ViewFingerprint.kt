/*
 * Computes a short hex fingerprint for an Android View by collecting text factors in a fixed order
 * and hashing them, so the same widget can be recognized again across screens or sessions.
 * generate gathers the view's resource id, description, tag, widget kind, clickability, class name
 * and a chain of up to three ancestors, filtering out values that look dynamic or localized
 * through the isDynamic and isLocalizedText checks. The factors are joined with "|" and passed to
 * hashString. getViewInfo builds a separate readable map of the same view and is not part of the
 * hash.
 */
package com.telrizo.sdk.auto

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

/**
 * 生成稳定的View指纹，用于识别同一个View
 */
object ViewFingerprint {
    private const val TAG = "ViewFingerprint"

    /**
     * 生成View的稳定指纹
     */
    fun generate(view: View): String {
        // The order of additions matters: the same factors added in a different order produce a
        // different hash.
        val factors = mutableListOf<String>()
        
        // 1. Resource ID (最稳定的标识符)
        getResourceIdName(view)?.let { resourceId ->
            // 排除动态生成的ID
            if (!isDynamicResourceId(resourceId)) {
                factors.add("id:$resourceId")
            }
        }
        
        // 2. Content Description (用于无障碍功能，通常稳定)
        view.contentDescription?.toString()?.let { desc ->
            if (!isLocalizedText(desc)) {
                // Only the first 50 characters count, so descriptions that differ only after that
                // point give the same factor.
                factors.add("desc:${desc.take(50)}")
            }
        }
        
        // 3. Tag (开发者设置的标识)
        extractTagFactors(view, factors)
        
        // 4. View类型
        factors.add("type:${getViewTypeName(view)}")
        
        // 5. 特定类型View的关键属性
        addTypeSpecificFactors(view, factors)
        
        // 6. 稳定的类名
        val className = view.javaClass.name
        if (isStableClassName(className)) {
            factors.add("class:${className.substringAfterLast('.')}")
        }
        
        // 7. 父级链签名
        val parentSignature = buildParentChainSignature(view)
        if (parentSignature.isNotEmpty()) {
            factors.add("parent:$parentSignature")
        }
        
        // 计算哈希
        val factorString = factors.joinToString("|")
        // Two views with identical factor lists, for example two unlabeled buttons under the same
        // parents, get the same fingerprint.
        return hashString(factorString)
    }

    /**
     * 获取View的资源ID名称
     */
    private fun getResourceIdName(view: View): String? {
        val id = view.id
        // With no id set, the view has no resource factor and no "#id" part in ancestor
        // identifiers.
        if (id == View.NO_ID) return null
        
        // Ids with no resource entry make getResourceEntryName throw NotFoundException, which is
        // caught below and treated as "no id".
        return try {
            val resources = view.resources
            if (resources != null) {
                val entry = resources.getResourceEntryName(id)
                val pkg = resources.getResourcePackageName(id)
                
                // 排除系统包的ID
                if (!pkg.startsWith("android")) {
                    entry
                } else {
                    null
                }
            } else null
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    /**
     * 检查是否为动态ID
     */
    private fun isDynamicResourceId(resourceId: String): Boolean {
        // The patterns are rebuilt on every call; for example "item_3", "temp_row" and the
        // eight-hex-character "deadbeef" all match and are rejected.
        val dynamicPatterns = listOf(
            Regex("^view_\\d+$"),        // view_0, view_1
            Regex("^item_\\d+$"),        // item_0, item_1
            Regex("^[a-f0-9]{8,}$", RegexOption.IGNORE_CASE),     // 十六进制串
            Regex("^_\\w+$"),            // 下划线开头的临时ID
            Regex("^temp_\\w+$")         // temp_开头
        )
        
        return dynamicPatterns.any { it.matches(resourceId) }
    }

    /**
     * 检查是否为本地化文本
     */
    private fun isLocalizedText(text: String): Boolean {
        // Any one condition marks the text unusable, for example "Order 12345" is rejected by the
        // four-digit run and "Hello {name}" by the brace.
        return text.contains("@string/") ||
                text.matches(Regex("^\\d+$")) ||
                text.length > 100 ||
                text.contains("$") ||
                text.contains("{") ||
                text.matches(Regex(".*\\d{4,}.*"))
    }

    /**
     * 提取Tag相关因素
     */
    private fun extractTagFactors(view: View, factors: MutableList<String>) {
        val tag = view.tag
        when {
            tag is String && tag.isNotBlank() && !isLocalizedText(tag) -> {
                factors.add("tag:${tag.take(50)}")
            }
            // Entries are sorted by key before taking five, so the map's own iteration order
            // cannot change the fingerprint; values are cut to 30 characters.
            tag is Map<*, *> -> {
                // 从Map中提取稳定的键值对
                tag.entries
                    .filter { it.key is String && it.value != null }
                    .filter { !isDynamicTagKey(it.key as String) }
                    .sortedBy { it.key as String }
                    .take(5)
                    .forEach { (key, value) ->
                        factors.add("tag:${key as String}=${value.toString().take(30)}")
                    }
            }
        }
    }

    /**
     * 检查是否为动态Tag键
     */
    private fun isDynamicTagKey(key: String): Boolean {
        val dynamicKeys = listOf("timestamp", "time", "date", "user", "session", "token", "uuid", "id")
        // Matching is by substring on the lowercased key, so keys such as "width" or "userName"
        // are also skipped because they contain "id" or "user".
        return dynamicKeys.any { key.lowercase().contains(it) }
    }

    /**
     * 获取View类型名称
     */
    private fun getViewTypeName(view: View): String {
        // Branch order matters because the first match wins: CheckBox, RadioButton, Switch and
        // ToggleButton are Buttons, Button and EditText are TextViews, ImageButton is an
        // ImageView, SeekBar is a ProgressBar, and Spinner, the list types and ScrollView are
        // ViewGroups, so each subclass must come before its parent.
        return when (view) {
            is CheckBox -> "checkbox"
            is RadioButton -> "radio"
            is Switch -> "switch"
            is ToggleButton -> "toggle"
            is Button -> "button"
            is ImageButton -> "image_button"
            is EditText -> "input"
            is TextView -> "text"
            is ImageView -> "image"
            is Spinner -> "spinner"
            is SeekBar -> "slider"
            is ProgressBar -> "progress"
            is RecyclerView -> "list"
            is ListView -> "list"
            is ScrollView -> "scroll"
            is ViewGroup -> "container"
            else -> view.javaClass.simpleName.lowercase()
        }
    }

    /**
     * 添加特定类型View的指纹因素
     */
    private fun addTypeSpecificFactors(view: View, factors: MutableList<String>) {
        // Only the first matching branch runs, so compound buttons never add a hint even though
        // they are also Buttons.
        when (view) {
            is CompoundButton -> {
                // CheckBox, RadioButton, Switch
                factors.add("checkable:true")
            }
            is Button -> {
                view.hint?.let { hint ->
                    if (!isLocalizedText(hint.toString())) {
                        factors.add("hint:${hint.toString().take(30)}")
                    }
                }
            }
            is EditText -> {
                // 输入类型通常稳定
                if (view.inputType != 0) {
                    factors.add("inputType:${view.inputType}")
                }
                // Hint可能是多语言的，需要检查
                view.hint?.let { hint ->
                    if (!isLocalizedText(hint.toString())) {
                        factors.add("hint:${hint.toString().take(30)}")
                    }
                }
            }
        }
        
        // 通用属性
        if (view.isClickable) {
            factors.add("clickable:true")
        }
        if (view.isLongClickable) {
            factors.add("longClickable:true")
        }
    }

    /**
     * 检查类名是否稳定
     */
    private fun isStableClassName(className: String): Boolean {
        // 排除系统框架类和混淆类名
        return !className.startsWith("android.") &&
               !className.startsWith("androidx.") &&
               !className.startsWith("com.google.android.") &&
               className.substringAfterLast('.').let { simpleName ->
                   // 检查是否为混淆的类名（如 a, b, c）
                   simpleName.length > 2 && 
                   !simpleName.matches(Regex("^[a-z]\\d*$"))
               }
    }

    /**
     * 构建父级View链签名
     */
    private fun buildParentChainSignature(view: View): String {
        val parentChain = mutableListOf<String>()
        var current: View? = view.parent as? View
        var depth = 0
        val maxDepth = 3 // 只取最近的3层
        
        // The walk stops early when the parent is not a View, which happens at the top of the
        // hierarchy, so shallow views yield fewer than three entries.
        while (current != null && depth < maxDepth) {
            // 为每个父级View生成简化标识
            val identifier = buildViewIdentifier(current)
            // Inserting at index 0 orders the chain from the outermost ancestor to the direct
            // parent, for example "container#root>CardLayout>container#row".
            parentChain.add(0, identifier) // 添加到开头
            
            current = current.parent as? View
            depth++
        }
        
        return parentChain.joinToString(">")
    }

    /**
     * 构建View的简化标识
     */
    private fun buildViewIdentifier(view: View): String {
        // 优先使用ID
        val resourceId = getResourceIdName(view)
        // Each ancestor is named by the first available of id, stable class name, or widget type;
        // unlike generate, only one of these is used.
        if (resourceId != null && !isDynamicResourceId(resourceId)) {
            return "${getViewTypeName(view)}#$resourceId"
        }
        
        // 使用类名
        val className = view.javaClass.name
        if (isStableClassName(className)) {
            return className.substringAfterLast('.')
        }
        
        // 使用类型
        return getViewTypeName(view)
    }

    /**
     * 以31为乘数的32位字符串哈希，输出十六进制
     */
    private fun hashString(str: String): String {
        var hash = 0L
        for (c in str) {
            // Each step multiplies by 31, adds the character code and keeps the low 32 bits; for
            // "ab" this gives 97, then 97*31+98 = 3105, printed as "00000c21".
            hash = hash * 31 + c.code
            hash = hash and 0xFFFFFFFFL // 保持32位
        }
        return hash.toString(16).padStart(8, '0').take(16) // 截取16位
    }

    /**
     * 获取View的描述信息
     */
    fun getViewInfo(view: View): Map<String, Any> {
        return buildMap {
            put("view_type", getViewTypeName(view))
            getResourceIdName(view)?.let { put("resource_id", it) }
            view.contentDescription?.let { put("content_description", it.toString().take(100)) }
            
            val location = IntArray(2)
            // Coordinates are absolute on screen; before layout, width, height and location are
            // typically zero.
            view.getLocationOnScreen(location)
            put("bounds", mapOf("x" to location[0], "y" to location[1], "width" to view.width, "height" to view.height))
            
            // 文本预览
            if (view is TextView) {
                // This preview is descriptive only and is never used by generate, so the text
                // content does not affect the fingerprint.
                view.text?.let { put("text_preview", it.toString().take(50)) }
            }
            
            put("is_enabled", view.isEnabled)
            put("is_visible", view.visibility == View.VISIBLE)
        }
    }
}
