/*
 * Bridges the Tauri web page to Android services through one command entry point that dispatches
 * on an action name: voice chat, keystore encryption, update installs, attachment saving and
 * message notifications. Each join picks its voice engine from the supplier name, either a
 * TrtcVoice or an Agora RtcEngine. Agora callbacks are posted to a main-looper handler, and they
 * are discarded unless they carry the current generation, which every Agora join and every leave
 * advances. A join first passes through runtime permission requests whose callbacks continue the
 * same Invoke. A download save passes through a system document picker whose result is copied on a
 * worker thread. Session state, meaning status, mute flags, music file and pending requests, is
 * reset by leave(), which onDestroy also calls.
 */
package io.neko.oopzdiscord

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.core.os.HandlerCompat
import app.tauri.PermissionState
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import com.tencent.trtc.TRTCCloudDef
import compat.NotificationSupport
import io.neko.oopzdiscord.AudioSettingTransactionKt.applyWithRollback
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.UserInfo
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * The three aliases declared here are the names later passed to getPermissionState and
 * requestPermissionForAlias; Bluetooth is only asked for on API 31+ and notifications only on API
 * 33+.
 */
@TauriPlugin(permissions = [
    Permission(strings=["android.permission.RECORD_AUDIO"], alias="microphone"),
    Permission(strings=["android.permission.POST_NOTIFICATIONS"], alias="notifications"),
    Permission(strings=["android.permission.BLUETOOTH_CONNECT"], alias="bluetooth")])
class MobilePlugin(private val activity: Activity) : Plugin(activity) {
  /**
   * Holds at most one attachment save; its Pending entry is reserved in beginDownload and released
   * by downloadResult, its copy thread or finish, with each change made under this object's own
   * lock.
   */
  private val downloads = DownloadSaveRequests<Invoke>()
  private var web: WebView? = null
  /**
   * The Invoke of an Agora join not yet answered; whichever comes first among success, a remote
   * user joining, a connection change, an error, the timeout or leave() answers it and clears it.
   */
  @JvmField var pendingJoin: Invoke? = null
  /**
   * Drives the join permission chain. The first lambda says whether Bluetooth must be requested
   * and the second checks the microphone. The next two launch requests whose results arrive in
   * bluetoothResult and microphoneResult. The last performs the join with the payload parsed again
   * from the invoke.
   */
  private val voiceRequests = VoicePermissionRequests<Invoke>(
    { Build.VERSION.SDK_INT >= 31 && getPermissionState("bluetooth") != PermissionState.GRANTED },
    { getPermissionState("microphone") == PermissionState.GRANTED },
    { invoke -> requestPermissionForAlias("bluetooth", invoke, "bluetoothResult") },
    { invoke -> requestPermissionForAlias("microphone", invoke, "microphoneResult") },
    { invoke -> join(invoke, MobileArgs.parse(invoke).payload) },
  )
  /**
   * Agora callbacks post onto this main-looper handler, so the fields they touch change on one
   * thread; the join timeout is posted here too, tagged with the plugin as its token.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Incremented by each Agora join and each leave(); callbacks and tasks capture the value of
   * their join and do nothing once it has moved on. Its string form is also the sessionId that
   * audioRouting hands out and applySpeaker checks.
   */
  @JvmField var generation = 0
  /**
   * One of idle, connecting, connected or error for the Agora path; a TRTC session reports its own
   * status through its snapshot instead.
   */
  @JvmField var status = "idle"
  @JvmField var error = ""
  @JvmField val audioRoute = NativeAudioRouteState()
  /**
   * Remote Agora uids in first-seen order, mapped to whether each is speaking (volume above 8) or,
   * after a mute event, whether its audio is on.
   */
  @JvmField val users = linkedMapOf<Int, Boolean>()
  @JvmField val remoteAudio = RemoteAudioState()
  private var engine: RtcEngine? = null
  private var trtc: TrtcVoice? = null
  private var muted = false
  private var deafened = false
  /**
   * Set when Agora says the token will expire or is needed, cleared by the renew action and on
   * connect or leave; snapshots expose it so the page can fetch a new token.
   */
  @JvmField var renewal = false
  private var localSpeaking = false
  private var musicFile: File? = null
  /**
   * Last requested accompaniment volume in 0–100, kept so that unmuting restores the published
   * music level.
   */
  private var musicVolume = 50
  /**
   * Replaced by a fresh object on each load and stored in every new download reservation, so a
   * reservation made under an earlier page carries a different scope.
   */
  private var downloadScope = Any()

  override fun load(webView: WebView) {
    // A save begun for the previous WebView is answered as cancelled before the new page takes
    // over.
    cancelPendingDownload()
    downloadScope = Any()
    web = webView
    currentWeb = webView
    webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
  }

  @Command
  fun execute(invoke: Invoke) {
    // Every action either resolves or rejects invoke; any exception thrown inside, including
    // getString on a missing key, ends as a rejection carrying its message.
    try {
      val args = MobileArgs.parse(invoke)
      val data = args.payload
      when (args.action) {
        "encrypt", "decrypt" -> invoke.resolve(JSObject().put(
          "data", crypt(data.getString("data"), args.action == "encrypt")))
        "info" -> invoke.resolve(JSObject().put("watch", true).put("sdk", Build.VERSION.SDK_INT).put("model", Build.MODEL))
        "snapshot" -> invoke.resolve(json())
        "join" -> {
          // Only one join may wait for permissions, so an earlier waiting join is rejected before
          // this one takes its place.
          val previous = voiceRequests.pending
          if (previous != null) {
            voiceRequests.pending = null
            previous.reject("加入已取消")
          }
          voiceRequests.pending = invoke
          try {
            // The branches that launch a permission request leave invoke in pending so the
            // callbacks can recognise it. The branch that joins at once clears pending first,
            // because join() calls leave(), which would otherwise reject this same invoke.
            if (voiceRequests.shouldRequestBluetooth()) {
              voiceRequests.requestBluetooth(invoke)
            } else if (voiceRequests.hasMicrophonePermission()) {
              voiceRequests.pending = null
              try {
                voiceRequests.performRequest(invoke)
              } catch (error: Exception) {
                invoke.reject(error.message ?: "加入失败")
              }
            } else {
              voiceRequests.requestMicrophone(invoke)
            }
          } catch (error: Exception) {
            // Rejects only if nothing has since replaced or answered this request.
            if (voiceRequests.pending === invoke) {
              voiceRequests.pending = null
              invoke.reject(error.message ?: "加入失败")
            }
          }
        }
        "leave" -> {
          leave()
          invoke.resolve()
        }
        "updateDirectory" -> invoke.resolve(JSObject().put("path", File(activity.filesDir, "updates").absolutePath))
        "install" -> {
          // From API 26 an APK install needs the per-app unknown-sources grant. Without that
          // grant, the settings page is opened and the call is rejected so the page can retry
          // after the user returns.
          if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
          ) {
            activity.startActivity(Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:${activity.packageName}"),
            ))
            invoke.reject("请允许此应用安装更新，然后返回再次点击安装")
          } else {
            activity.startActivity(ApkUpdates.getApkInstallIntent(activity, data.getString("path")))
            invoke.resolve()
          }
        }
        "saveDownload" -> beginDownload(invoke, data)
        "notificationPermission" -> {
          // A runtime grant is needed only from API 33; below that, or when already granted, the
          // combined status is returned at once.
          if (
            Build.VERSION.SDK_INT >= 33 &&
            getPermissionState("notifications") != PermissionState.GRANTED
          ) {
            requestPermissionForAlias("notifications", invoke, "notificationResult")
          } else {
            invoke.resolve(notificationStatus())
          }
        }
        "notificationStatus" -> invoke.resolve(notificationStatus())
        "notify" -> {
          postNotification(data)
          invoke.resolve()
        }
        "notificationActivation" -> invoke.resolve(MessageNotifications.currentActivation())
        "notificationActivationAck" -> {
          // The click id is dropped from inbox.clicks under the inbox lock, the same lock
          // postNotification holds while changing the inbox.
          val id = data.getString("id")
          val inbox = MessageNotifications.inbox
          synchronized(inbox) {
            inbox.clicks.remove(id)
          }
          invoke.resolve()
        }
        "audioRouting" -> invoke.resolve(audioRouting())
        "speaker" -> {
          applySpeaker(data)
          invoke.resolve()
        }
        "noise" -> {
          // Only the standard mode is accepted; any other mode is rejected and nothing changes.
          if (data.getString("mode") != "standard") {
            throw IllegalArgumentException("降噪由 Android 语音引擎管理，不支持切换此模式")
          }
          invoke.resolve()
        }
        "mute", "deafen" -> {
          // For mute, two steps run. The first mutes the local microphone on whichever engine is
          // live and, on TRTC, zeroes the music publish volume. The second zeroes Agora's mixing
          // publish volume while a music file exists. Deafen has one step that silences all remote
          // audio. The stored flag is written through the setter lambda, and leave() is passed
          // along too.
          applyWithRollback(data.optBoolean("value"),
            if (args.action == "mute") muted else deafened,
            if (args.action == "mute") listOf<(Boolean) -> Unit>({ value ->
              trtc?.let { voice ->
                voice.muted = value
                voice.trtcCloud?.muteLocalAudio(value)
                voice.trtcCloud?.audioEffectManager
                  ?.setMusicPublishVolume(43, if (value) 0 else voice.musicVolume)
              }
              engine?.let { checked(it.muteLocalAudioStream(value)) }
            }, { value ->
              val current = engine
              if (current != null && musicFile != null) {
                checked(current.adjustAudioMixingPublishVolume(
                  if (value) 0 else musicVolume))
              }
            }) else listOf<(Boolean) -> Unit>({ value ->
              trtc?.let { voice ->
                voice.deafened = value
                voice.trtcCloud?.muteAllRemoteAudio(value)
              }
              engine?.let { checked(it.muteAllRemoteAudioStreams(value)) }
            }),
            { value -> if (args.action == "mute") muted = value else deafened = value },
            { leave() },
            if (args.action == "mute") data.optBoolean("value") else false)
          invoke.resolve()
        }
        "renew" -> {
          // Only an Agora engine takes the new token; the renewal flag is cleared either way.
          engine?.let { checked(it.renewToken(data.getString("token"))) }
          renewal = false
          invoke.resolve()
        }
        "volume" -> {
          // Volume is clamped to 0–100, so 150 becomes 100 and -5 becomes 0. TRTC takes the uid
          // string as is, while Agora needs numericUid, which throws if the account is no longer
          // known.
          trtc?.trtcCloud?.setRemoteAudioVolume(data.getString("uid"), clamp(data.getInt("volume"), 100))
          engine?.let { checked(it.adjustUserPlaybackSignalVolume(
            numericUid(data.getString("uid")), clamp(data.getInt("volume"), 100))) }
          invoke.resolve()
        }
        "musicStart", "musicPause", "musicResume", "musicStop", "musicVolume" -> {
          // Every music action except stop needs a connected session on one of the engines.
          if (
            args.action != "musicStop" &&
            status != "connected" &&
            trtc?.snapshot()?.getString("status") != "connected"
          ) {
            throw IllegalArgumentException("请先加入语音频道")
          }
          val volume = clamp(data.optInt("volume", 50), 100)
          val monitor = data.optBoolean("monitor")
          if (args.action == "musicStart" || args.action == "musicVolume") {
            musicVolume = volume
          }
          val path = if (args.action == "musicStart") {
            // The Base64 text is checked before decoding to bound memory. 50 MiB of audio encodes
            // to about 66.7 MiB of text, so the 70 MiB text limit passes only input that decodes
            // to at most about 52.5 MiB. The byte check below then enforces the exact 50 MiB.
            if (data.getString("data").length > 70 * 1024 * 1024) {
              throw IllegalArgumentException("音频文件超过 50 MB")
            }
            val bytes = Base64.decode(data.getString("data"), Base64.DEFAULT)
            if (bytes.isEmpty() || bytes.size > 50 * 1024 * 1024) {
              throw IllegalArgumentException("音频文件为空或过大")
            }
            val name = data.getString("name")
            // The extension is the text after the last dot, lower-cased, or the whole name when
            // there is no dot; "Song.MP3" gives "mp3".
            val extension = name.substringAfterLast('.', name).lowercase()
            if (extension !in listOf("mp3", "wav", "ogg", "flac", "m4a", "aac", "opus")) {
              throw IllegalArgumentException("音频格式暂不支持")
            }
            // Any track on either engine is stopped and its file deleted before the new bytes are
            // written.
            engine?.stopAudioMixing()
            trtc?.playMusicAction("musicStop", null, 0, false)
            musicFile?.delete()
            // The cache name depends only on the extension, so a new start with the same extension
            // overwrites the same file.
            File(activity.cacheDir, "oopz-accompaniment.$extension")
              .also { file -> file.outputStream().use { it.write(bytes) } }
              .also { musicFile = it }
              .absolutePath
          } else null
          // A live TRTC session handles every music action itself. Otherwise the Agora mixing
          // calls run. With neither engine the action changes only musicVolume and the file, and
          // still resolves.
          val voice = trtc
          if (voice != null) {
            voice.playMusicAction(args.action, path, volume, monitor)
          } else {
            val current = engine
            if (current != null) when (args.action) {
              "musicStart" -> {
                checked(current.startAudioMixing(path!!, false, 1))
                // The published level is 0 while muted and the stored volume otherwise; the local
                // playout level is the volume only when monitoring is on, and 0 without it.
                checked(current.adjustAudioMixingPublishVolume(
                  if (muted) 0 else musicVolume))
                checked(current.adjustAudioMixingPlayoutVolume(
                  if (monitor) volume else 0))
              }
              "musicPause" -> checked(current.pauseAudioMixing())
              "musicResume" -> checked(current.resumeAudioMixing())
              "musicStop" -> checked(current.stopAudioMixing())
              "musicVolume" -> {
                checked(current.adjustAudioMixingPublishVolume(
                  if (muted) 0 else musicVolume))
                checked(current.adjustAudioMixingPlayoutVolume(
                  if (monitor) volume else 0))
              }
            }
          }
          // Stopping deletes and forgets the cached file, which also stops mute from adjusting
          // Agora's mixing volume afterwards.
          if (args.action == "musicStop") {
            musicFile?.delete()
            musicFile = null
          }
          invoke.resolve()
        }
        else -> invoke.reject("移动端操作尚未连接：${args.action}")
      }
    } catch (error: Exception) {
      invoke.reject(error.message ?: "移动端操作失败")
    }
  }

  @PermissionCallback
  private fun bluetoothResult(invoke: Invoke) {
    // The chain continues whether or not Bluetooth was granted, since only the microphone is
    // required; a result for an invoke no longer pending is ignored.
    if (voiceRequests.pending === invoke) {
      try {
        if (voiceRequests.hasMicrophonePermission()) {
          voiceRequests.pending = null
          try {
            voiceRequests.performRequest(invoke)
          } catch (error: Exception) {
            invoke.reject(error.message ?: "加入失败")
          }
        } else {
          voiceRequests.requestMicrophone(invoke)
        }
      } catch (error: Exception) {
        if (voiceRequests.pending === invoke) {
          voiceRequests.pending = null
          invoke.reject(error.message ?: "加入失败")
        }
      }
    }
  }

  @PermissionCallback
  private fun microphoneResult(invoke: Invoke) {
    val granted = getPermissionState("microphone") == PermissionState.GRANTED
    // A denied microphone rejects the join; a result for an invoke that is no longer pending is
    // dropped without any answer.
    if (voiceRequests.pending === invoke) {
      voiceRequests.pending = null
      if (!granted) {
        invoke.reject("需要麦克风权限才能加入语音")
      } else {
        try {
          voiceRequests.performRequest(invoke)
        } catch (error: Exception) {
          invoke.reject(error.message ?: "加入失败")
        }
      }
    }
  }

  @PermissionCallback
  private fun notificationResult(invoke: Invoke) {
    // The answer is the combined status, so granting the system permission can still report false
    // if the app or its channel is switched off.
    invoke.resolve(notificationStatus())
  }

  /**
   * Reports granted only if the API 33 runtime permission holds (or the API is older), the app's
   * notifications are enabled and, on API 26+, the existing channel is not set to none and, on API
   * 28+, its group is not blocked. A missing channel counts as enabled, since its null importance
   * differs from IMPORTANCE_NONE.
   */
  private fun notificationStatus(): JSObject {
    val manager = activity.getSystemService(NotificationManager::class.java)
    val appEnabled = if (Build.VERSION.SDK_INT >= 26) {
      val channel = NotificationSupport.existingChannel(manager)
      val group = channel?.group
      var appEnabled =
        channel?.importance != NotificationManager.IMPORTANCE_NONE
      if (Build.VERSION.SDK_INT >= 28 && group != null) {
        manager.getNotificationChannelGroup(group)?.isBlocked?.let { blocked ->
          appEnabled = appEnabled && !blocked
        }
      }
      appEnabled
    } else true
    val systemAllowed =
      Build.VERSION.SDK_INT < 33 ||
        getPermissionState("notifications") == PermissionState.GRANTED
    return JSObject().put(
      "granted",
      systemAllowed && manager.areNotificationsEnabled() && appEnabled,
    )
  }

  @ActivityCallback
  private fun downloadResult(invoke: Invoke, result: ActivityResult) {
    // The shared system-activity slot is released first; a result that does not match it is
    // ignored.
    if (!systemActivities.complete(invoke, "downloadResult")) {
      return
    }
    val uri: Uri? = result.data?.data
    val accepted = result.resultCode == Activity.RESULT_OK && uri != null
    var save: DownloadSaveRequests.Pending<Invoke>? = null
    // Under the lock, the result either claims the pending save for copying, or, when the picker
    // was cancelled or the save already cancelled, answers it as cancelled and frees the slot. An
    // entry already marked saving is left alone.
    synchronized(downloads) {
      val current = downloads.pending
      if (current != null && current.request === invoke && !current.saving) {
        if (current.active && accepted) {
          current.saving = true
          save = current
        } else {
          current.active = false
          if (!current.settled) {
            current.settled = true
            current.request.resolve(JSObject().put("cancelled", true))
          }
          downloads.pending = null
        }
      }
    }
    val pending = save ?: return
    // The copy runs on its own thread and may stop early if the request stops being current. The
    // block below then resolves only when this entry is still pending, active and unsettled.
    val thread = Thread {
      try {
        if (downloads.isCurrent(pending)) {
          val source = File(pending.path)
          val resolver = activity.contentResolver
          val output = resolver.openOutputStream(requireNotNull(uri))
            ?: throw IllegalStateException("无法打开保存位置")
          output.use { stream ->
            FileInputStream(source).use { input ->
              val stillCurrent = { downloads.isCurrent(pending) }
              val buffer = ByteArray(8192)
              // Copy in chunks, stopping as soon as the request is no longer the active one.
              while (stillCurrent()) {
                val read = input.read(buffer)
                if (read < 0 || !stillCurrent()) {
                  break
                }
                stream.write(buffer, 0, read)
              }
            }
          }
        }
        // uri is non-null here because a save is only claimed when the result was accepted with
        // data.
        val savedUri = uri.toString()
        synchronized(downloads) {
          if (downloads.pending === pending) {
            downloads.pending = null
            if (pending.active && !pending.settled) {
              pending.settled = true
              pending.request.resolve(JSObject().put("path", savedUri))
            }
          }
        }
      } catch (error: Exception) {
        // Errors, including a null output stream, are passed to downloads.finish with a message.
        downloads.finish(pending, error.message ?: "保存附件失败")
      }
    }
    thread.name = "OopzSaveAttachment"
    thread.start()
  }

  private fun launchSystemActivity(
    invoke: Invoke,
    intent: Intent,
    callback: String,
    beforeLaunch: () -> Unit = {},
  ) {
    // Because systemActivities lives in the companion, one picker at a time is allowed across all
    // plugin instances. The slot is taken before launching and released again if launching throws.
    synchronized(systemActivities) {
      if (systemActivities.pending != null) {
        throw IllegalStateException("请先完成或关闭当前系统选择窗口，再重试")
      }
      systemActivities.pending = SystemActivityRequests.Pending(invoke, callback)
    }
    try {
      beforeLaunch()
      startActivityForResult(invoke, intent, callback)
    } catch (error: Exception) {
      systemActivities.complete(invoke, callback)
      throw error
    }
  }

  private fun applySpeaker(data: JSObject) {
    val active = trtc
    val native = engine
    val enabled = data.optBoolean("value", true)
    // With a sessionId, the request must name the current generation of a connected session with a
    // live engine, carry a Boolean value, and pick a built-in output the device has. Without one,
    // the route is applied directly, and value defaults to speaker on.
    if (data.has("sessionId")) {
      val sessionId = data.opt("sessionId") as? String
        ?: throw IllegalArgumentException("音频路由会话格式错误")
      if (data.opt("value") !is Boolean) {
        throw IllegalArgumentException("音频路由选择格式错误")
      }
      val currentStatus = voiceStatus()
      val current = sessionId == generation.toString() &&
        currentStatus == "connected" &&
        (active != null || native != null)
      if (!current) {
        throw IllegalArgumentException("语音连接已改变，请重新选择输出")
      }
      if ((if (enabled) "speaker" else "earpiece") !in builtinAudioRoutes()) {
        throw IllegalArgumentException("此设备没有所选内建音频输出")
      }
    }
    active?.trtcCloud?.setAudioRoute(
      if (enabled) TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER
      else TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE,
    )
    native?.let { checked(it.setEnableSpeakerphone(enabled)) }
  }

  private fun builtinAudioRoutes(): List<String> {
    val devices = activity.getSystemService(AudioManager::class.java)
      .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    // Only built-in earpiece and speaker outputs are listed, each once even if the device reports
    // several of a type.
    return devices.mapNotNull { device ->
      when (device.type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        else -> null
      }
    }.distinct()
  }

  private fun audioRouting(): JSObject {
    val active = trtc
    // The route is read under the lock of whichever route state is live; the sessionId returned
    // with it is what applySpeaker later requires.
    val route = if (active != null) {
      val state = active.audioRouteState
      synchronized(state) { state.route }
    } else {
      synchronized(audioRoute) { audioRoute.route }
    }
    return JSObject()
      .put("sessionId", generation.toString())
      .put("status", voiceStatus())
      .put("route", route)
      .put("availableRoutes", JSONArray(builtinAudioRoutes()))
  }

  private fun json(): JSObject {
    val active = trtc
    // A TRTC session supplies its own snapshot; otherwise it is built from Agora state with the
    // screen and camera fields fixed as empty or false.
    if (active != null) {
      return active.snapshot()
    }
    val users = JSONArray()
    for ((uid, speaking) in this.users) {
      // Remote audio state is keyed by the uid read as unsigned 32-bit, so -1 becomes
      // "4294967295", while the reported uid prefers the user account the engine knows.
      val account = (uid.toLong() and 0xFFFFFFFFL).toString()
      val json = JSONObject()
        .put("uid", account(uid))
        .put("audio", true)
        .put("video", false)
        .put("speaking", speaking)
      remoteAudio.applyState(account, json)
      users.put(json)
    }
    return JSObject()
      .put("status", status)
      .put("error", error)
      .put("muted", muted)
      .put("deafened", deafened)
      .put("localSpeaking", localSpeaking)
      .put("remoteUsers", users)
      .put("voiceRemoteUids", JSONArray(this.users.keys.map { uid -> account(uid) }))
      .put("renewal", renewal)
      .put("screenRenewals", JSONArray())
      .put("screenSharing", false)
      .put("cameraEnabled", false)
  }

  private fun voiceStatus(): String {
    val active = trtc
    return if (active != null) {
      // Falls back to the Agora status when the TRTC snapshot or its status is null.
      active.snapshot()?.getString("status")
    } else {
      status
    } ?: status
  }

  private fun beginDownload(invoke: Invoke, data: JSObject) {
    if (web == null) {
      throw IllegalArgumentException("当前页面已关闭")
    }
    val scope = downloadScope
    val path = data.getString("path")
    val name = data.getString("name")
    // The slot is reserved under the lock before the picker opens, so a second save is refused
    // while one waits; an empty path or name is refused without reserving.
    val save = synchronized(downloads) {
      if (downloads.pending != null) {
        throw IllegalStateException("附件正在保存，请稍后重试")
      }
      if (path.isEmpty() || name.isEmpty()) {
        throw IllegalArgumentException("附件保存参数不完整")
      }
      DownloadSaveRequests.Pending(invoke, scope, path, name).also { downloads.pending = it }
    }
    try {
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/octet-stream")
        .putExtra(Intent.EXTRA_TITLE, name)
      launchSystemActivity(invoke, intent, "downloadResult")
    } catch (error: Exception) {
      // If the picker cannot be launched, the reservation is settled with the error through
      // downloads.finish.
      downloads.finish(save, error.message ?: "无法打开保存位置")
    }
  }

  /**
   * Marks the waiting save inactive and answers it as cancelled, but leaves it in the slot.
   * downloadResult or the copy thread clears it later and, finding it settled, does not answer
   * again.
   */
  private fun cancelPendingDownload() {
    synchronized(downloads) {
      val current = downloads.pending
      if (current != null) {
        current.active = false
        if (!current.settled) {
          current.settled = true
          current.request.resolve(JSObject().put("cancelled", true))
        }
      }
    }
  }

  private fun join(invoke: Invoke, data: JSObject) {
    // Any earlier session is torn down first, which also advances the generation.
    leave()
    // A supplier starting with TRTC, in any letter case, goes to TrtcVoice.join with the invoke,
    // and this method does not answer it. Here only the voice service is started, and the session
    // is left if anything throws.
    if (data.getString("supplier").uppercase(Locale.ROOT).startsWith("TRTC")) {
      try {
        val newTrtc = TrtcVoice(activity, muted, deafened)
        trtc = newTrtc
        newTrtc.join(invoke, data)
        VoiceService.leaveCallback = { leave() }
        val serviceIntent = Intent(activity, VoiceService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationSupport.startForegroundServiceCompat(activity, serviceIntent)
        } else {
          activity.startService(serviceIntent)
        }
      } catch (error: Exception) {
        leave()
        throw error
      }
      return
    }
    // The Agora path takes its own generation, a second increment after the one in leave(), and
    // every callback below compares against it.
    val joinGeneration = ++generation
    audioRoute.updateGeneration(joinGeneration)
    status = "connecting"
    error = ""
    pendingJoin = invoke
    val config = RtcEngineConfig()
    config.mContext = activity.applicationContext
    config.mAppId = data.getString("appId")
    config.mEventHandler = object : IRtcEngineEventHandler() {
      override fun onUserJoined(uid: Int, elapsed: Int) {
        // A remote user joining also answers a waiting join with the snapshot, even before the
        // join-success callback.
        handler.post { if (generation == joinGeneration) {
          users[uid] = false
          remoteAudio.markActive((uid.toLong() and 0xFFFFFFFFL).toString())
          pendingJoin?.resolve(json())
          pendingJoin = null
        } }
      }
      override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
        handler.post { if (generation == joinGeneration) {
          renewal = false
          status = "connected"
          error = ""
          // This cancels the 25-second join timeout posted below, the only callback that carries
          // the plugin as its token.
          handler.removeCallbacksAndMessages(this@MobilePlugin)
          pendingJoin?.resolve(json())
          pendingJoin = null
        } }
      }
      override fun onConnectionStateChanged(state: Int, reason: Int) {
        handler.post { if (generation == joinGeneration) when (state) {
          Constants.CONNECTION_STATE_CONNECTED -> {
            status = "connected"
            error = ""
            pendingJoin?.resolve(json())
            pendingJoin = null
          }
          Constants.CONNECTION_STATE_CONNECTING -> status = "connecting"
          // A failure or disconnect while still joining rejects and tears down; after a successful
          // join it only records the error status.
          Constants.CONNECTION_STATE_FAILED,
          Constants.CONNECTION_STATE_DISCONNECTED -> {
            val message = "语音连接失败"
            if (pendingJoin != null) {
              pendingJoin?.reject(message)
              pendingJoin = null
              leave()
            } else {
              status = "error"
              error = message
            }
          }
        } }
      }
      override fun onTokenPrivilegeWillExpire(token: String) {
        handler.post { if (generation == joinGeneration) renewal = true }
      }
      override fun onRequestToken() {
        handler.post { if (generation == joinGeneration) renewal = true }
      }
      override fun onUserOffline(uid: Int, reason: Int) {
        handler.post { if (generation == joinGeneration) {
          users.remove(uid)
          remoteAudio.remove((uid.toLong() and 0xFFFFFFFFL).toString())
        } }
      }
      override fun onUserMuteAudio(uid: Int, muted: Boolean) {
        handler.post { if (generation == joinGeneration) {
          users[uid] = !muted
          remoteAudio.markActive((uid.toLong() and 0xFFFFFFFFL).toString())
        } }
        handler.post(RemoteAudioTask(joinGeneration, this@MobilePlugin, uid, muted))
      }
      override fun onAudioVolumeIndication(
        speakers: Array<out IRtcEngineEventHandler.AudioVolumeInfo>?, total: Int) {
        handler.post { if (generation == joinGeneration) {
          for (speaker in speakers ?: emptyArray()) {
            // Uid 0 is the local user; a volume above 8 counts as speaking.
            if (speaker.uid == 0) {
              localSpeaking = speaker.volume > 8
            } else {
              users[speaker.uid] = speaker.volume > 8
              remoteAudio.markActive((speaker.uid.toLong() and 0xFFFFFFFFL).toString())
            }
          }
        } }
      }
      override fun onStreamMessage(uid: Int, streamId: Int, data: ByteArray?) {
        handler.post { if (generation == joinGeneration) {
          dispatch(uid, data)
        } }
        handler.post(MobileDispatchTask(joinGeneration, this@MobilePlugin, uid, data))
      }
      override fun onAudioRouteChanged(routing: Int) {
        handler.post(MobileAudioTask(joinGeneration, routing, this@MobilePlugin))
      }
      override fun onError(code: Int) {
        handler.post { if (generation == joinGeneration) {
          error = "Agora SDK 错误 $code"
          if (pendingJoin != null) {
            pendingJoin?.reject(error)
            pendingJoin = null
            leave()
          } else {
            status = "error"
          }
        } }
      }
    }
    // The mute, volume-indication and speakerphone calls have their return codes ignored, so only
    // engine creation, enableAudio, the profiles and the join can abort with an exception.
    try {
    val created = RtcEngine.create(config)
    engine = created
      checked(created.enableAudio())
      checked(created.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION))
      created.muteLocalAudioStream(muted)
      created.muteAllRemoteAudioStreams(deafened)
      checked(created.setAudioProfile(0, 5))
      created.enableAudioVolumeIndication(500, 3, true)
      created.setEnableSpeakerphone(true)
      val options = ChannelMediaOptions()
      options.autoSubscribeAudio = true
      options.autoSubscribeVideo = false
      options.publishMicrophoneTrack = true
      options.publishCameraTrack = false
      options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
      val channelUid = data.getString("uid")
      // A uid from 1 to 4294967295 joins numerically as an Int, so 3000000000 becomes -1294967296,
      // which account() masks back to "3000000000". Anything else, including 0 or text, joins with
      // a user account string.
      val joinResult = when (val numeric = channelUid.toLongOrNull()
        ?.takeIf { it in 1L..0xFFFFFFFFL }) {
        null -> created.joinChannelWithUserAccount(
          data.getString("token"), data.getString("roomId"), channelUid, options)
        else -> created.joinChannel(
          data.getString("token"), data.getString("roomId"), numeric.toInt(), options)
      }
      checked(joinResult)
      VoiceService.leaveCallback = { leave() }
      val serviceIntent = Intent(activity, VoiceService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationSupport.startForegroundServiceCompat(activity, serviceIntent)
      } else {
        activity.startService(serviceIntent)
      }
      // Posted last, so an exception above leaves no timeout queued; the plugin token is what lets
      // onJoinChannelSuccess remove it.
      HandlerCompat.postDelayed(handler, MobilePluginTask(joinGeneration, 0, this), this, 25_000)
    } catch (error: Exception) {
      // pendingJoin is cleared before leave() so leave does not reject it; the rethrown exception
      // is then turned into the single rejection by the caller.
      pendingJoin = null
      leave()
      throw error
    }
  }

  private fun dispatch(uid: Int, payload: ByteArray?) {
    // The payload is read as UTF-8, and only text containing one of the two wiggle markers is
    // parsed.
    val pack = payload?.toString(Charsets.UTF_8) ?: return
    if (pack.contains("oopz-wiggle-direct-v1") || pack.contains("oopz-wiggle-global-v1")) {
      // A malformed packet is dropped, as MobileDispatchTask drops malformed state messages.
      val packet = runCatching { MobileBridge.JSON.decodeFromString<BridgeWiggleDirectPacket>(pack) }.getOrNull() ?: return
      // Only version 1 packets with a wiggle type are forwarded. The sender is set to the peer's
      // account, or null for uid 0, and the packet is encoded again as JSON for the page's
      // receiver, if one is installed.
      if (packet.version == 1 && packet.type.startsWith("oopz-wiggle-")) web?.evaluateJavascript(
        """window.__OOPZ_NATIVE_WIGGLE__?.receive(${Json.encodeToString(packet.copy(senderUid=if (uid != 0) account(uid) else null))});""", null)
    }
  }

  private fun checked(result: Int) {
    // Negative SDK return codes become exceptions, which execute turns into rejections.
    if (result < 0) {
      throw IllegalStateException("语音 SDK 错误 $result")
    }
  }

  private fun numericUid(account: String): Int {
    // A numeric string maps to Int by truncation, so "4294967295" gives -1. Otherwise the account
    // is looked up in the engine, and an unknown account or no engine throws.
    val numeric = account.toLongOrNull()
    if (numeric != null) {
      return numeric.toInt()
    }
    val info = UserInfo()
    if (engine?.getUserInfoByUserAccount(account, info) == Constants.ERR_OK) {
      return info.uid
    }
    throw IllegalArgumentException("用户已离开语音")
  }

  private fun account(uid: Int): String {
    val info = UserInfo()
    val native = engine
    // Prefers the user account the engine holds for the uid; with no engine, a failed lookup or an
    // empty account it falls back to the unsigned decimal uid.
    if (native != null && native.getUserInfoByUid(uid, info) == Constants.ERR_OK) {
      val userAccount = info.userAccount
      if (!userAccount.isNullOrEmpty()) {
        return userAccount
      }
    }
    return (uid.toLong() and 0xFFFFFFFFL).toString()
  }

  fun leave() {
    // A join still waiting on permissions is rejected first.
    val pendingRequest = voiceRequests.pending
    if (pendingRequest != null) {
      voiceRequests.pending = null
      pendingRequest.reject("加入已取消")
    }
    engine?.stopAudioMixing()
    musicFile?.delete()
    musicFile = null
    // Advancing the generation here makes callbacks already queued from the old engine do nothing.
    generation += 1
    audioRoute.updateGeneration(generation)
    pendingJoin?.reject("加入已取消")
    pendingJoin = null
    trtc?.leave()
    trtc = null
    engine?.leaveChannel()
    engine = null
    // Destroy runs whether or not an engine existed.
    RtcEngine.destroy()
    users.clear()
    remoteAudio.states.clear()
    status = "idle"
    localSpeaking = false
    renewal = false
    // The voice service is stopped and its leave hook cleared, so it can no longer call into this
    // plugin.
    activity.stopService(Intent(activity, VoiceService::class.java))
    VoiceService.leaveCallback = null
  }

  override fun onDestroy() {
    cancelPendingDownload()
    leave()
    web = null
    // The static WebView handle is cleared along with the instance one.
    currentWeb = null
  }

  private fun postNotification(data: JSObject) {
    if (!notificationStatus().getBoolean("granted")) {
      throw IllegalArgumentException("系统通知未授权或已关闭，请在系统设置中开启")
    }
    val manager = activity.getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(NotificationSupport.voiceChannel())
    }
    // The tag defaults to "message", is capped at 256 characters, and keys both the inbox entry
    // and the system notification, so a later notification with the same tag replaces the earlier
    // one.
    val bounded = data.optString("tag", "message").take(256)
    // An activation is built only when the target has both notification fields and a kind of
    // channel or direct with each required field, as read by optLimitedString. A missing required
    // field makes the activation null, and the notification then opens the app without one.
    val activation = data.optJSONObject("target")?.let { target ->
      val account = MessageNotifications.optLimitedString(target, "notificationAccount", 128)
      val session = MessageNotifications.optLimitedString(target, "notificationSession", 128)
      if (account == null || session == null) null else {
        val value = JSONObject()
          .put("notificationAccount", account)
          .put("notificationSession", session)
        when (MessageNotifications.optLimitedString(target, "kind", 16)) {
          "channel" -> value
            .put("kind", "channel")
            .put("serverId", MessageNotifications.optLimitedString(target, "serverId", 128) ?: return@let null)
            .put("channelId", MessageNotifications.optLimitedString(target, "channelId", 128) ?: return@let null)
          "direct" -> value
            .put("kind", "direct")
            .put("uid", MessageNotifications.optLimitedString(target, "uid", 128) ?: return@let null)
            .put("name", MessageNotifications.optLimitedString(target, "name", 128) ?: return@let null)
            .put("avatar", MessageNotifications.optLimitedString(target, "avatar", 2048) ?: JSONObject.NULL)
          else -> null
        }
      }
    }
    val identifier = activation?.let { value ->
      val inbox = MessageNotifications.inbox
      val payload = value.toString()
      synchronized(inbox) {
        // The id last posted for this tag is forgotten, so each tag keeps one activation.
        val previous = inbox.idsByTag.remove(bounded)
        if (previous != null) {
          inbox.posted.remove(previous)
        }
        val id = inbox.newId()
        inbox.posted[id] = NotificationClickInbox.Posted(bounded, payload)
        inbox.idsByTag[bounded] = id
        // Keep at most 64 remembered notifications, dropping the oldest first.
        while (inbox.posted.size > 64) {
          val oldest = inbox.posted.entries.first()
          inbox.posted.remove(oldest.key)
          // The tag mapping is removed only if it still points at the dropped id rather than a
          // newer one.
          if (inbox.idsByTag[oldest.value.tag] == oldest.key) {
            inbox.idsByTag.remove(oldest.value.tag)
          }
        }
        id
      }
    }
    try {
      // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
      // new one.
      val intent = Intent(activity, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      identifier?.let { activationId ->
        intent.action = "${activity.packageName}.MESSAGE_NOTIFICATION"
        // The data URI carries the activation id, so activated notifications get distinct
        // PendingIntents despite sharing request code 2; those without an activation share and
        // update one.
        intent.data = Uri.Builder()
          .scheme("oopz-next")
          .authority("notification")
          .appendPath(activationId)
          .build()
        intent.putExtra("oopz.notification.clickId", activationId)
      }
      val pending = PendingIntent.getActivity(
        activity, 2, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationSupport.builder(activity)
      } else Notification.Builder(activity)
      // Title and body are capped at 100 and 180 characters, and the tag with a fixed id
      // identifies the notification.
      manager.notify(
        bounded, 74,
        builder.setSmallIcon(android.R.drawable.ic_dialog_email)
          .setContentTitle(data.optString("title").take(100))
          .setContentText(data.optString("body").take(180))
          .setContentIntent(pending).setAutoCancel(true).build())
    } catch (error: Exception) {
      // If building or posting fails, the inbox entry added above is removed so no activation
      // points at a notification that was never shown.
      identifier?.let { activationId ->
        val inbox = MessageNotifications.inbox
        synchronized(inbox) {
          val posted = inbox.posted.remove(activationId)
          if (posted != null && inbox.idsByTag[posted.tag] == activationId) {
            inbox.idsByTag.remove(posted.tag)
          }
        }
      }
      throw error
    }
  }

  private fun crypt(value: String, encrypt: Boolean): String {
    // The AES key lives in the Android keystore under a fixed alias and is created on first
    // encryption; decrypting before it exists throws.
    val store = KeyStore.getInstance("AndroidKeyStore")
    store.load(null)
    if (!store.containsAlias("oopz-session-v1")) {
      if (!encrypt) throw IllegalStateException("登录密钥已失效，请重新登录")
      val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
      generator.init(KeyGenParameterSpec.Builder(
        "oopz-session-v1",
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build())
      generator.generateKey()
    }
    val key = store.getKey("oopz-session-v1", null) as SecretKey
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // Both directions take and return Base64. Encryption returns the cipher's IV followed by
    // ciphertext and tag. Decryption reads the first 12 bytes as the IV and needs at least 28
    // bytes, 12 of IV plus the 128-bit tag, which is the size an empty plaintext encrypts to.
    val bytes = Base64.decode(value, Base64.NO_WRAP)
    if (encrypt) {
      cipher.init(Cipher.ENCRYPT_MODE, key)
      val output = cipher.iv + cipher.doFinal(bytes)
      return Base64.encodeToString(output, Base64.NO_WRAP)
    }
    require(bytes.size >= 28)
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
    return Base64.encodeToString(cipher.doFinal(bytes.copyOfRange(12, bytes.size)), Base64.NO_WRAP)
  }

  /**
   * Limits value to the range 0 to max, inclusive.
   */
  private fun clamp(value: Int, max: Int) = value.coerceIn(0, max)

  companion object {
    // Static handle to the WebView of the most recently loaded plugin, cleared on destroy.
    @JvmField var currentWeb: WebView? = null
    private val systemActivities = SystemActivityRequests<Invoke>()

    // Acts only if the generation still matches and a join still waits, so a timeout after
    // success, leave or a newer join does nothing.
    @JvmStatic fun onJoinTimeout(generation: Int, plugin: MobilePlugin) {
      if (generation == plugin.generation && plugin.pendingJoin != null) {
        plugin.pendingJoin?.reject("加入语音超时")
        plugin.pendingJoin = null
        plugin.leave()
      }
    }
  }
}
