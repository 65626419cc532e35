/*
 * Renders an HTML popup form that edits one access token's IP-address and concurrent-user limits
 * and posts it to the AccessTokens ajaxUpdate route for that token's id. Hidden fields carry the
 * token's id and name. Each limit gets a checkbox followed by its input. Whether the checkbox
 * starts checked and the input starts enabled depends only on the token's own predicate for that
 * limit.
 */
package views.html.tokens

import models.AccessToken
import play.twirl.api.TemplateMagic._

object subnetMaskPopup extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template1[AccessToken,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the markup by joining raw fragments with the token's values in document order, so
   * reordering the pieces reorders the HTML.
   */
  def apply/*1.2*/(token: AccessToken):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


Seq[Any](format.raw/*1.21*/("""

"""),format.raw/*3.1*/("""<div>
  <h1>IP address filtering<button class="close submitOnClose">×</button></h1>
  <div class="content" style="width: 300px;">
    <form method="POST" class="form-inline" action=""""),_display_(/*11.55*/controllers/*11.66*/.routes.AccessTokens.ajaxUpdate(token.getId)),format.raw/*11.110*/("""" id="IPAddressFilteringForm">
      <input type="hidden" name="id" value=""""),_display_(/*12.45*/token/*12.50*/.getId),format.raw/*12.56*/("""" />
      <input type="hidden" name="name" value=""""),_display_(/*13.48*/token/*13.53*/.getName),format.raw/*13.61*/("""" />
      <div class="control-group">
        <label class="checkbox">
          <input type="checkbox" class="restrict-subnet" """),_display_(/*16.59*/if(token.hasSubnetMask())/*16.84*/{_display_(Seq[Any](format.raw/*16.85*/("""checked="checked"""")))}),format.raw/*16.103*/(""">
          Restrict this token to users within this IP address range:
        </label>
        <br/>
        <input type="text" name="subnetMask" class="input-medium" value=""""),_display_(/*20.75*/token/*20.80*/.getSubnetMask),format.raw/*20.94*/(""""
          required="true"
          """),_display_(/*22.12*/if(token.hasSubnetMask())/*22.37*/{}/*22.43*/else/*22.48*/{_display_(Seq[Any](format.raw/*22.49*/("""disabled="disabled"""")))}),format.raw/*22.70*/(""">
        <span class="help-inline"> Ex. 192.168.1.1/18</span>
        <div class="alert alert-error hide" name="subnetMask-error" style="margin-top:10px"></div>
      </div>
      <div class="control-group">
        <label class="checkbox">
          <input type="checkbox" """),_display_(/*28.35*/if(token.hasMaxUsersRestriction())/*28.69*/{_display_(Seq[Any](format.raw/*28.70*/("""checked="checked"""")))}),format.raw/*28.88*/(""" """),format.raw/*28.89*/("""class="restrict-token"> Restrict this token to
        </label>
        <span class="help-inline">
          <input type="number" name="maxUsers" class="input-mini" required="true" value=""""),_display_(/*31.92*/token/*31.97*/.getMaxUsers),format.raw/*31.109*/("""" max="999999" maxlength="6"
          """),_display_(/*32.12*/if(token.hasMaxUsersRestriction())/*32.46*/{}/*32.52*/else/*32.57*/{_display_(Seq[Any](format.raw/*32.58*/("""disabled="disabled"""")))}),format.raw/*32.79*/("""> concurrent users.
        </span>
        <div class="alert alert-error hide" name="maxUsers-error" style="margin-top:10px"></div>
      </div>
    </form>
  </div>
</div>"""))
      }
    }
  }

  // render and f both just call apply, so all three produce identical output for the same token.
  def render(token:AccessToken): play.twirl.api.HtmlFormat.Appendable = apply(token)

  def f:((AccessToken) => play.twirl.api.HtmlFormat.Appendable) = (token) => apply(token)

  def ref: this.type = this

}
