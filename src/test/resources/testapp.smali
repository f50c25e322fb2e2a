.class public Lcom/demo/MainActivity;
.super Landroid/app/Activity;
.method public onCreate(Landroid/os/Bundle;)V
.locals 3
@CLASS
@ACTIVITY
@METHOD
@STATEMENT staticinvoke <LogCheckerClass: void log(java.lang.String,java.lang.String)>("CLASS=com.demo.MainActivity", "ANDROLOG")
@STATEMENT specialinvoke r0.<android.app.Activity: void onCreate(android.os.Bundle)>(r1)
invoke-super {p0, p1}, Landroid/app/Activity;->onCreate(Landroid/os/Bundle;)V
@STATEMENT $r2 = new android.content.Intent
new-instance v2, Landroid/content/Intent;
const-class v0, Lcom/demo/SecondActivity;
invoke-direct {v2, p0, v0}, Landroid/content/Intent;-><init>(Landroid/content/Context;Ljava/lang/Class;)V
invoke-virtual {p0, v2}, Lcom/demo/MainActivity;->startActivity(Landroid/content/Intent;)V
return-void
.end method
.class public Lcom/demo/SecondActivity;
.super Landroid/app/Activity;
.method public onCreate(Landroid/os/Bundle;)V
.locals 2
@CLASS
@ACTIVITY
@METHOD
invoke-super {p0, p1}, Landroid/app/Activity;->onCreate(Landroid/os/Bundle;)V
new-instance v0, Lcom/demo/SecondActivity$1;
invoke-direct {v0, p0}, Lcom/demo/SecondActivity$1;-><init>(Lcom/demo/SecondActivity;)V
return-void
.end method
.class Lcom/demo/SecondActivity$1;
.super Ljava/lang/Object;
.implements Landroid/view/View$OnClickListener;
.annotation system Ldalvik/annotation/InnerClass;
accessFlags = 0x0
name = null
.end annotation
.field final synthetic this$0:Lcom/demo/SecondActivity;
.method constructor <init>(Lcom/demo/SecondActivity;)V
.locals 2
@CLASS
@METHOD
iput-object p1, p0, Lcom/demo/SecondActivity$1;->this$0:Lcom/demo/SecondActivity;
invoke-direct {p0}, Ljava/lang/Object;-><init>()V
return-void
.end method
.method public onClick(Landroid/view/View;)V
.locals 3
@METHOD
@STATEMENT return
new-instance v2, Landroid/content/Intent;
iget-object v0, p0, Lcom/demo/SecondActivity$1;->this$0:Lcom/demo/SecondActivity;
const-class v1, Lcom/demo/MainActivity;
invoke-direct {v2, v0, v1}, Landroid/content/Intent;-><init>(Landroid/content/Context;Ljava/lang/Class;)V
invoke-virtual {v0, v2}, Lcom/demo/SecondActivity;->startActivity(Landroid/content/Intent;)V
return-void
.end method
.class public Lcom/demo/SyncService;
.super Landroid/app/Service;
.method public onBind(Landroid/content/Intent;)Landroid/os/IBinder;
.locals 2
@CLASS
@SERVICE
@METHOD
@STATEMENT return null
const/4 v0, 0x0
return-object v0
.end method
.class public Lcom/demo/BootReceiver;
.super Landroid/content/BroadcastReceiver;
.method public onReceive(Landroid/content/Context;Landroid/content/Intent;)V
.locals 2
@CLASS
@BROADCASTRECEIVER
@METHOD
@STATEMENT return
return-void
.end method
.class public Lcom/demo/DataProvider;
.super Landroid/content/ContentProvider;
.method public onCreate()Z
.locals 2
@CLASS
@CONTENTPROVIDER
@METHOD
@STATEMENT return 1
const/4 v0, 0x1
return v0
.end method
.class public Lcom/demo/Util;
.super Ljava/lang/Object;
.method public constructor <init>()V
.locals 2
@METHOD
invoke-direct {p0}, Ljava/lang/Object;-><init>()V
return-void
.end method
.method public static twice(I)I
.locals 2
@CLASS
@METHOD
@STATEMENT $i1 = i0 * 2
mul-int/lit8 v0, p0, 0x2
return v0
.end method
.method public static twice(J)J
.locals 2
@METHOD
const-wide/16 v0, 0x2
mul-long/2addr v0, p0
return-wide v0
.end method
.class public Landroidx/core/Lib;
.super Ljava/lang/Object;
.method public static help()V
.locals 2
@CLASS
@METHOD
@STATEMENT return
return-void
.end method
.class public LLogCheckerClass;
.super Ljava/lang/Object;
.method public static log(Ljava/lang/String;Ljava/lang/String;)V
.locals 0
invoke-static {p1, p0}, Landroid/util/Log;->d(Ljava/lang/String;Ljava/lang/String;)I
return-void
.end method
.method public static check()V
.locals 2
@METHOD
@STATEMENT return
return-void
.end method
